/*
 * Opens bottom-sheet pickers for a contest: one lists the current user's recordings for the
 * contest, and the other lists users to add as co-hosts. Each function hides the keyboard, asks
 * the activity to show the panel of the given type, wires a search manager between the panel's
 * input field and its list, and hooks up the submit button. On submit, the list's selected item is
 * read. If nothing is picked, an alert is shown; otherwise the item goes to the callback and the
 * search is cleared.
 */
package com.ss.scenes.contests

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.ContestRecordingsPickerRecyclerView
import com.ss.scenes.base.rv.widget.UserPickerRecyclerView

fun BaseMainFragment.showPickRecordingBottomPanel(contest: ContestResponse,
                                                  isForAudition: Boolean,
                                                  onSelectedAction: ((RecordingResponse)->Unit)? = null) {

    hideKeyboard()
    // If the activity returns no panel, nothing is wired and the function simply returns.
    val panel = rvInfo.activity.showOrHideBottomPanel(true, true, panelType = BottomPanelType.ContestRecordingPicker)
    if (panel != null) {
        val titleTV = panel.findViewById<TextView>(R.id.contestBottomPickerTitle)
        val subtitleTV = panel.findViewById<TextView>(R.id.contestBottomPickerSubtitle)
        val suggestionsET = panel.findViewById<EditText>(R.id.contestBottomPickerSuggestionsInput)
        val suggestionsRv = panel.findViewById<ContestRecordingsPickerRecyclerView>(R.id.contestBottomPickerSuggestionsRV)
        val submitBtn = panel.findViewById<View>(R.id.contestBottomPickerSubmit)

        // Audition mode sets the title and shows the subtitle; in the other mode the subtitle is
        // hidden.
        titleTV.setText(if (isForAudition) R.string.audition_required else R.string.select_and_submit_recording)
        subtitleTV.showOrHide(isForAudition)
        suggestionsRv.itemUUId = contest.contest_id
        // Pref.user must be set before this is called, or the !! throws.
        suggestionsRv.userId = Pref.user!!.id
        // The sort order is sent as JSON: recordings by creation time, newest first.
        suggestionsRv.customSorter = "{\"created_at\":\"DESC\"}"

        val searchManager = object: SuggestionsSearchManager(Constants.SEARCH_DELAY, 0) {
            // Builds a JSON filter on the song title, e.g. typing a"b gives {"song.title":"a\"b"}.
            override fun prepareSearchQuery(query: String): String {
                // Escape the keyword so it stays a valid JSON string value
                val escaped = query.replace("\\", "\\\\").replace("\"", "\\\"")
                return "{\"song.title\":\"$escaped\"}"
            }
        }
        searchManager.attachToViews(suggestionsET, suggestionsRv, rvInfo)

        submitBtn.onClick {
            val item = suggestionsRv.selectedItem
            if (item == null) {
                alert(R.string.select_recording_to_submit)
            } else {
                onSelectedAction?.invoke(item)
                // The search is reset only after a successful pick; an empty pick leaves the query
                // in place.
                searchManager.clearSearch()
            }
        }
    }
}


/**
 * Unlike the recording picker, the caller supplies the search manager, so the caller decides how
 * user queries are built.
 */
fun BaseMainFragment.showPickCoHostBottomPanel(contest: ContestResponse,
                                               searchManager: SuggestionsSearchManager,
                                               onSelectedAction: ((UserResponse)->Unit)? = null) {

    hideKeyboard()
    val panel = rvInfo.activity.showOrHideBottomPanel(true, true, panelType = BottomPanelType.ContestCoHostPicker)
    if (panel != null) {
        val suggestionsET = panel.findViewById<EditText>(R.id.contest_bottom_suggestions_input)
        val suggestionsRv = panel.findViewById<UserPickerRecyclerView>(R.id.contest_bottom_suggestions_rv)
        val submitBtn = panel.findViewById<View>(R.id.contest_bottom_add)

        searchManager.attachToViews(suggestionsET, suggestionsRv, rvInfo)

        submitBtn.onClick {
            val item = suggestionsRv.selectedItem
            if (item == null) {
                alert(R.string.select_member_to_add)
            } else {
                onSelectedAction?.invoke(item)
                searchManager.clearSearch()
            }
        }
    }
}
