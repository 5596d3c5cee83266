/*
 * Keeps the users list's look but shows only a local list, added once; later load requests are
 * ignored and no backend call is made.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

class PickedUsersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : UsersRecyclerView(context, attrs, defStyleAttr) {

    override fun reqFunc() {
        if (fullyLoaded) return
        fullyLoaded = true

        localItems?.also { localItems -> adapter?.addItems(localItems) }
    }

}
