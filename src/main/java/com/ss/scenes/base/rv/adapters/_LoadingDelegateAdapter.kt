/*
 * Delegate for the loading row. It inflates the layout given at construction and binds nothing,
 * since its holder keeps the empty base bind. It has no recycler, so rv is null.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.ss.common.extensions.inflate

class _LoadingDelegateAdapter(@LayoutRes val loadingLayoutRes: Int) : _BaseDelegateAdapter<ViewType>() {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ViewType> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = loadingLayoutRes

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ViewType>(parent.inflate(layoutRes))
}
