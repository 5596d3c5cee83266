/*
 * Lists the two social providers that SocialLoginModel.type can name.
 */
package com.ss.common.backend.api

enum class SocialLoginType {

    FACEBOOK,
    GOOGLE,

}
