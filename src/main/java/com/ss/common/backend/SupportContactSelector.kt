/*
 * Picks the support user from a user list by returning the first entry whose screen_name equals
 * Constants.SUPPORT_CONTACT. An empty list or a list with no match throws an Exception instead.
 */
package com.ss.common.backend

import com.ss.common.Constants
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.UserResponse

internal object SupportContactSelector : (ItemsListResponse<UserResponse>) -> UserResponse
{
    override fun invoke(response: ItemsListResponse<UserResponse>): UserResponse
    {
        return response.data.find { it.screen_name == Constants.SUPPORT_CONTACT } ?:
            throw Exception("Oops, support is not available at the moment")
    }
}
