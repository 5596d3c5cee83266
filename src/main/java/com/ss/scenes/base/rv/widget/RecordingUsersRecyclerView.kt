/*
 * Fills a users list once from the inherited localItems instead of a backend request.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

class RecordingUsersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : UsersRecyclerView(context, attrs, defStyleAttr) {

    override fun reqFunc() {
        // Only the first call can add items, even if localItems is null then.
        if (fullyLoaded) return
        fullyLoaded = true

        val localItems = localItems ?: return
        adapter?.addItems(localItems)
    }
}
