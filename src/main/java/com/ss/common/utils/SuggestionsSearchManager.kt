/*
 * Drives a search-suggestion list from a text field. attachToViews links every text change to
 * postSearch in BaseSearchManager, which is built with the given delay and minimum length.
 * searchAction either hides the list for short text or shows it and starts it with the subclass's
 * prepareSearchQuery result. clearSearch empties the field and resets the list.
 */
package com.ss.common.utils

import android.view.View
import android.widget.EditText
import com.pawegio.kandroid.KTextWatcher
import com.ss.common.Constants
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import java.lang.ref.WeakReference

abstract class SuggestionsSearchManager(delayDuration: Long, textMinLength: Int) : BaseSearchManager(delayDuration, textMinLength) {

    /**
     * Weak references let the screen's views be collected; once one is gone, searchAction and
     * clearSearch skip the work that needs it.
     */
    private var inputView: WeakReference<EditText>? = null
    private var rvInfo: WeakReference<_BaseRecyclerView.RVInfo>? = null
    private var suggestionsRv: WeakReference<_BaseRecyclerView<*>>? = null

    /**
     * Each call adds a new watcher without removing earlier ones.
     */
    fun attachToViews(inputView: EditText, suggestionsRv: _BaseRecyclerView<*>, rvInfo: _BaseRecyclerView.RVInfo) {
        this.rvInfo = WeakReference(rvInfo)
        this.inputView = WeakReference(inputView)
        this.suggestionsRv = WeakReference(suggestionsRv)

        val watcher = KTextWatcher()
        watcher.afterTextChanged { postSearch() }
        inputView.addTextChangedListener(watcher)
    }


    //////////////////// ACTION ///////////////////////////////////

    override fun searchAction() {
        rvInfo?.get()?.let { info ->
            val text = inputView?.get()?.text ?: return

            // With textMinLength 3, typing "ab" hides and deselects the list, then leaves the let
            // block without querying.
            if (text.length < textMinLength) {
                suggestionsRv?.get()?.let { rv ->
                    rv.visibility = View.GONE
                    rv.clearItemSelection()
                }
                return@let
            }

            val searchQuery = prepareSearchQuery(text.toString())

            suggestionsRv?.get()?.let { rv ->
                rv.visibility = View.VISIBLE
                rv.selectedItem = null
                rv.selectedItems.clear()

                // The fetch listener is replaced on each search; it only hides the list when a
                // fetch returns zero items, since the list was made visible above.
                rv.initRecyclerView(Constants.VERT, 0, 0, false)

                // hide the list when nothing was found
                rv.onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                    override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                        if (itemsCount == 0) {
                            rv.visibility = View.GONE
                        }
                    }
                }

                rv.start(info, searchQuery)
            }
        }
    }


    //////////////////// RELEASE ///////////////////////////////////

    fun clearSearch() {
        suggestionsRv?.get()?.let { rv ->

            // hide suggestions only in case of character limit
            if (textMinLength > 0) {
                rv.visibility = View.GONE
            }

            rv.clearItemSelection()
        }

        // Setting empty text also fires the watcher, which posts another search.
        inputView?.get()?.setText("")

        release()

        // with no minimum length, run the search right away
        if (textMinLength <= 0) {
            searchAction()
        }
    }


    //////////////////// OVERRIDE ///////////////////////////////////

    abstract fun prepareSearchQuery(query: String): String
}
