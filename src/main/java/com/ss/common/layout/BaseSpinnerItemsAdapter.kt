/*
 * Base adapter for spinners that builds both the closed view and the dropdown rows through one
 * inflate-or-reuse routine. Each uses its own layout, and binding an item to its view is left to
 * subclasses through initItemView.
 */
package com.ss.common.layout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.ss.R

abstract class BaseSpinnerItemsAdapter<T>(
    context: Context,
    items: List<T>,
    val textViewResourceId: Int = R.layout.item_user_info_spinner,
    val dropdownViewResourceId: Int = R.layout.item_auth_spinner_dropdown
): ArrayAdapter<T>(context, textViewResourceId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        prepareView(textViewResourceId, position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        prepareView(dropdownViewResourceId, position, convertView, parent)

    private fun prepareView(resource: Int, position: Int, convertView: View?, parent: ViewGroup): View {
        var localView = convertView

        // A recycled convertView is reused as it is, so initItemView must set every field it uses;
        // otherwise values from the row it last showed stay visible.
        if (localView == null) {
            localView = LayoutInflater.from(context).inflate(resource, parent, false)
        }

        @Suppress("UNCHECKED_CAST")
        val item = getItem(position) as T

        initItemView(localView!!, item)

        return localView
    }

    abstract fun initItemView(itemView: View, item: T)
}
