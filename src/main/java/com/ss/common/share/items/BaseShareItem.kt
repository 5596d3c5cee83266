/*
 * Wraps one shareable entity with its title and layout resources; subclasses fill the layout and
 * supply the URL and default message, and sharing needs a non-null URL.
 */
package com.ss.common.share.items

import android.view.ViewGroup
import com.ss.common.share.Shareable
import com.ss.scenes.base.rv.widget._BaseRecyclerView

abstract class BaseShareItem<T : Shareable>(
        val item: T,
        val titleRes: Int,
        val layoutRes: Int
) {

    abstract fun initItemInfo(viewGroup: ViewGroup, rvInfo: _BaseRecyclerView.RVInfo)

    abstract fun provideShareUrl(): String?

    abstract fun provideDefaultShareMessage(): String

    open fun isSharingAvailable(): Boolean {
        return isShareUrlAvailable()
    }

    fun isShareUrlAvailable(): Boolean {
        return provideShareUrl() != null
    }

}
