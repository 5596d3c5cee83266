/*
 * Single callback that an implementing fragment provides for a blocked user.
 */
package com.ss.scenes.base

interface UsersListenerFragment {

    fun onUserBlocked()

}
