/*
 * Extension functions that open a bottom panel for adding a recording to one of the user's
 * playlists. The activity version forwards the call to its foreground fragment. The fragment
 * version first checks for premium, then opens the picker panel and wires a delayed search manager
 * between the text input and the picker list. From there, the add button sends the selected
 * playlist and recording to the backend, and the new-playlist button moves to a creation screen
 * carrying the same recording.
 */
package com.ss.scenes.playlists

import android.view.View
import android.widget.EditText
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.addRecordingToPlaylist
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.alert
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.PlaylistPickerRecyclerView
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import org.json.JSONObject

fun BaseActivity.showAddPlaylistBottomPanel(recording: RecordingResponse, onAddedAction: (() -> Unit)? = null) {
    // If the foreground fragment is not a BaseMainFragment, the safe cast yields null and the call
    // silently does nothing.
    val topFragment = foregroundFragment()
    (topFragment as? BaseMainFragment)?.showAddPlaylistBottomPanel(recording, onAddedAction)
}


fun BaseMainFragment.showAddPlaylistBottomPanel(recording: RecordingResponse, onAddedAction: (() -> Unit)? = null) {
    // A stored user is a precondition; the non-null assertion throws if none is present.
    val user = Pref.user!!
    // Non-premium users get the gold error dialog for this feature, and no panel is opened.
    if (!user.isPremium()) {
        val fragmentManager = App.activity.getSupportFragmentManager()
        PaymentDialogsManager.showNonGoldErrorDialog(PaymentDialogsManager.GoldErrorType.ADD_TO_PLAYLIST, fragmentManager)
        return
    }

    // The panel may come back null, in which case no views or listeners are wired at all.
    val bottomPanel = rvInfo.activity.showOrHideBottomPanel(true, true, null, false, BottomPanelType.PlaylistPicker)
    if (bottomPanel != null) {
        val suggestionsInput = bottomPanel.findViewById<EditText>(R.id.playlist_bottom_suggestions_input)
        val rvPicker = bottomPanel.findViewById<PlaylistPickerRecyclerView>(R.id.playlist_bottom_suggestions_rv)
        val btnAdd = bottomPanel.findViewById<View>(R.id.playlist_bottom_add)
        val btnNewPlaylist = bottomPanel.findViewById<View>(R.id.playlist_bottom_new_playlist)

        with(rvPicker) {
            // The sorter is a JSON object that lists playlists most recently updated first.
            customSorter = "{\"updated_at\":\"DESC\"}"
        }

        with(object : SuggestionsSearchManager(Constants.SEARCH_DELAY, 0) {
            // The query is quoted so that user input stays a plain JSON string value
            override fun prepareSearchQuery(query: String) = "{\"title\":" + JSONObject.quote(query) + "}"

        }) {
            // This links typing in the input to searches whose results fill the picker list.
            attachToViews(
                    suggestionsInput,
                    rvPicker,
                    rvInfo
            )

            btnAdd.onClick {
                val playlist = rvPicker.selectedItem
                // Pressing add with nothing selected only shows a prompt and makes no request.
                if (playlist == null) {
                    alert(R.string.select_playlist_to_add)
                } else {
                    // The progress indicator stays up until either the success or the error
                    // callback hides it.
                    showOrHideProgress(true)
                    // The subscription is added to the fragment's subscriptions collection rather
                    // than being discarded.
                    subscriptions.add(BackendManager
                            .addRecordingToPlaylist(playlist.id, recording.id)
                            .subscribe({
                                showOrHideProgress(false)
                                alert(it.message)
                                onAddedAction?.invoke()
                                // The search is cleared only on success, so after an error the
                                // user's query and selection remain.
                                clearSearch()
                            }, {
                                showOrHideProgress(false)
                                it.printStackTrace()
                                alert(it.localizedMessage)
                            }))
                }
            }

            btnNewPlaylist.onClick {
                rvInfo.activity.gotoFragment(CreatePlaylistFragment.newInstance(recording))
            }
        }
    }
}
