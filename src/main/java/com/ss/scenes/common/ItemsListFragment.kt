/*
 * Shows one full-screen list whose kind, title, sorters and query all come from an ItemsListData
 * passed in the arguments. onCreateView asks RvItemsTypesManager for a list view that matches the
 * item type and appends it to fragmentRefreshContainer. itemsListRV later finds that view as the
 * container's last child. initContents then configures the view from the data and starts loading
 * it.
 */
package com.ss.scenes.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.Constants
import com.ss.common.extensions.lastViewOrNull
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.manager.RvItemsTypesManager
import com.ss.scenes.common.model.ItemsListData

class ItemsListFragment : BaseMainFragment() {

    /**
     * Returns an empty list when the content view cannot be found.
     */
    override fun getItemsContainersList(): List<_BaseRecyclerView<*>>  {
        val itemsListRV = this.itemsListRV ?: return emptyList()
        return listOf(itemsListRV)
    }

    /**
     * Relies on the content view being the last child added to the refresh container. Any other
     * last child, or no view, gives null.
     */
    private val itemsListRV: _BaseRecyclerView<*>?
        get() {
        val lastView = fragmentRefreshContainer?.lastViewOrNull()
        return lastView as? _BaseRecyclerView<*>
    }

    /**
     * Uses the search toolbar when search is on and the multiline one otherwise. Always returns
     * true.
     */
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        if (itemsListData.isSearchEnabled) {
            inflateLayout(R.layout.toolbar_items_list_search, toolbarContainer)
        } else {
            inflateLayout(R.layout.toolbar_default_multiline, toolbarContainer)
        }
        return true
    }

    override fun getToolbarTitle(): String? {
        // Without an explicit title, searchText "rock" and an item type whose stringValue is
        // "Songs" give the title "rock" in Songs, with rock in quotes.
        return itemsListData.title ?: "\"${itemsListData.searchText}\" in ${itemsListData.itemsType.stringValue}"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        v?.findViewById<ViewGroup>(R.id.fragmentRefreshContainer)?.apply {
            // The list is built with the parent container's context, which the force-unwrap
            // requires to be non-null.
            val context = container?.context!!
            val rv = getItemsContentRV(context)
            rv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Refreshing stops when the list reports that its items have been fetched.
            rv.onItemsFetchListener = getStopRefreshRvListener()
            addView(rv)
        }
        return v
    }

    private fun getItemsContentRV(context: Context): _BaseRecyclerView<*> {
        return RvItemsTypesManager.getItemsContentRV(context, itemsListData.itemsType)
    }

    override fun getLayoutRes() = R.layout.fragment_items_list
    override fun getToolbarColor() = R.color.ss_blue_really_dark


    override fun initContents() {
        logd("ItemsListFragment", "initContents ${itemsListData.itemsType}")
        // Logs a failure instead of loading when no content view is found.
        itemsListRV?.apply {
            loadItems(this)
        } ?: logd("ItemsListFragment", "failed to load content")
    }

    private fun loadItems(rv: _BaseRecyclerView<*>) {
        logd("ItemsListFragment", "loadItems")
        rv.visibility = View.VISIBLE
        rv.isItemsListContainer = itemsListData.isSearchResultContainer
        rv.heightLimit = false
        rv.hasItemsSeparator = false
        rv.rvInfo = this@ItemsListFragment.rvInfo
        rv.itemId = itemsListData.itemId

        rv.itemUUId = itemsListData.itemUUId
        rv.isCurrentUser = itemsListData.isCurrentUser
        rv.hasThreeDotsButton = itemsListData.hasThreeDotsButton


        // With a non-empty sorter list, the extended sorter is turned on and the stored selection
        // is used, or else the first sorter. Otherwise only the special sorter is configured. Both
        // paths require that the view from RvItemsTypesManager is an ItemsListWrapperView, or the
        // cast throws.
        val sortersList = itemsListData.sortersList
        if (sortersList != null && sortersList.isNotEmpty()) {
            rv.hasExtendedSorter = true
            val selectedSorter = itemsListData.selectedSorter ?: sortersList.first()
            (rv as ItemsListWrapperView).configureSorters(sortersList, selectedSorter.type, specialSorter = itemsListData.specialSorter)
        } else {
            (rv as ItemsListWrapperView).configureSorters(specialSorter = itemsListData.specialSorter)
        }
        // A missing userId is passed as 0.
        rv.initRecyclerView(Constants.VERT, 0, 0, false, itemsListData.userId ?: 0)

        val query = itemsListData.query
        // Only one leading "#" is removed from the search text, so "#jazz" becomes "jazz" and
        // "##jazz" becomes "#jazz".
        rv.start(rvInfo, query, itemsListData.searchText?.removePrefix("#"))
    }

    /**
     * Read once from the arguments. It throws if the arguments are missing or hold another type.
     */
    val itemsListData: ItemsListData by lazy{
        requireArguments().getSerializable(ARG_ITEMS_LIST_DATA) as ItemsListData
    }

    val fragmentRefreshContainer: ViewGroup?
        get() = view?.findViewById(R.id.fragmentRefreshContainer)

    companion object {
        private const val ARG_ITEMS_LIST_DATA = "ARG_ITEMS_LIST_DATA"

        // rvInfoInherited is optional here, unlike in GenreClickedFragment.newInstance.
        fun newInstance(data: ItemsListData, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): ItemsListFragment {
            return ItemsListFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = Bundle().apply {
                    putSerializable(ARG_ITEMS_LIST_DATA, data)
                }
            }
        }
    }
}
