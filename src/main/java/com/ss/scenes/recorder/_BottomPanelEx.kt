/*
 * Opens an overlaid contest picker panel with live search and a submit button that hands the
 * chosen contest to a callback. The search manager feeds queries from the input field into the
 * list, and the button reads the list's current selection.
 */
package com.ss.scenes.recorder

import android.view.View
import android.widget.EditText
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.backend.api.ContestResponse
import com.ss.common.extensions.alert
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.ContestPickerRecyclerView
import org.json.JSONObject

fun BaseMainFragment.showPickContestBottomPanel(recordingId: Int?, onSelectedAction: ((ContestResponse) -> Unit)? = null) {
    hideKeyboard()
    val bottom = rvInfo.activity.showOrHideBottomPanel(show = true,
        isOverlayed = true,
        panelType = BottomPanelType.ContestPicker)
    // If the activity returns no panel view, nothing is wired up.
    bottom?.let {
        val etSearch = it.findViewById<EditText>(R.id.contest_bottom_suggestions_input)
        val rv = it.findViewById<ContestPickerRecyclerView>(R.id.contest_bottom_suggestions_rv)
        val tvAdd = it.findViewById<View>(R.id.contest_bottom_add)

        rv.itemId = recordingId

        // Queries are sent as a JSON object, and JSONObject.quote escapes them, so ab"c becomes
        // {"name":"ab\"c"}.
        val manager = object : SuggestionsSearchManager(Constants.SEARCH_DELAY, 0) {
            override fun prepareSearchQuery(query: String): String {
                return """{"name":${JSONObject.quote(query)}}"""
            }
        }
        manager.attachToViews(etSearch, rv, rvInfo)

        tvAdd.onClick {
            val model = rv.selectedItem
            // With no contest selected, an alert is shown and the callback is not called.
            if (model == null) {
                alert(R.string.select_contest_to_submit_recording)
                return@onClick
            }

            // The callback runs before the search is cleared, and the panel is not hidden here.
            onSelectedAction?.apply { this(model) }

            manager.clearSearch()
        }
    }
}
