/*
 * Forwards block, unblock and blocked-user listing calls to BackendManager extension functions and
 * returns their RxJava Observables unchanged, adding no caching or state.
 */
package com.ss.scenes.blocking.manager

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.blockUser
import com.ss.common.backend.getBlockedUsers
import com.ss.common.backend.unBlockUser

import rx.Observable

object UserBlockingManager {
    fun blockUser(userId: Int): Observable<MessageResponse> = BackendManager.blockUser(userId)
    fun unBlockUser(userId: Int): Observable<MessageResponse> = BackendManager.unBlockUser(userId)
    /**
     * The page, sorters and query values, including nulls, are passed straight through to
     * getBlockedUsers.
     */
    fun getBlocked(page: Int, sorters: String?, query: String?): Observable<ItemsListResponse<UserResponse>> = BackendManager.getBlockedUsers(page, sorters = sorters, query = query)
}
