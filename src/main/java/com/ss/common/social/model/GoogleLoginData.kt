/*
 * Holds the Google account returned by a successful sign-in.
 */
package com.ss.common.social.model

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

data class GoogleLoginData(
    var signInAccount: GoogleSignInAccount
)
