/*
 * Row holder whose bind does nothing unless a subclass overrides it.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class _BaseTurnsViewHolder<T : ViewType> : RecyclerView.ViewHolder {

    constructor(view: View) : super(view)

    open fun bind(item: T) {
    }
}
