/*
 * Maps each kind of notification action to the string key it carries. Two entries, IC and
 * INNER_CIRCLE, use different keys, so both spellings are kept apart.
 */
package com.ss.common.utils

enum class NotificationActionType(val action: String) {
    CONTEST_CANDIDACY("candidacy"),
    CONTEST("contest"),
    OPEN_RECORDING("recording"),
    OPEN_MY_RECORDING("my_recording"),
    OPEN_USER("user"),
    IC("inner-circle"),
    INNER_CIRCLE("inner_circle"),
    IC_INVITATION("invite"),
    IC_INVITATION_IC("ic"),
    MB_THREAD("thread"),
    CONVERSATION("conversation"),
    SHOP_PRODUCT("shop_product"),
    UPDATE_CURRENT_USER("user_model")
}
