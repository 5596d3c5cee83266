/*
 * Lets the user edit an existing playlist, reusing the form and recordings list inherited from
 * CreatePlaylistFragment. newInstance refuses to build the fragment for a user whose isPremium()
 * is false and otherwise stores the playlist in the arguments. initUI fills the form from that
 * playlist and sets up the recordings list so items can be dragged. Saving sends the title,
 * description and privacy flag to the backend. Each drag sends the new recording order at once.
 */
package com.ss.scenes.playlists

import android.os.Bundle
import androidx.core.widget.NestedScrollView
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.sortPlaylist
import com.ss.common.backend.updatePlaylist
import com.ss.common.backend.api.PlaylistData
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.alert
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.playlists.dialog.PlaylistDialogManager

class EditPlaylistFragment : CreatePlaylistFragment() {

    companion object {
        /**
         * Bundle key used both to write the playlist in newInstance and to read it back in the
         * playlist getter.
         */
        private const val ARG_PLAYLIST = "arg_inner_circle"

        fun newInstance(playlist: PlaylistResponse): EditPlaylistFragment? {

            // Pref.user is force-unwrapped on the next check, so this throws if no user is stored.
            val user = Pref.user

            // check premium and return null
            if (!user!!.isPremium()) {
                // The payment dialog is shown on the activity's fragment manager because no
                // fragment exists yet; callers must handle the null result.
                PaymentDialogsManager.showNonGoldErrorDialog(PaymentDialogsManager.GoldErrorType.EDIT_PLAYLIST, App.activity.supportFragmentManager)
                return null
            }

            val fragment = EditPlaylistFragment()
            val args = Bundle(1)
            args.putSerializable(ARG_PLAYLIST, playlist)
            fragment.arguments = args
            return fragment
        }
    }

    private var _playlist: PlaylistResponse? = null
    /**
     * Reads the argument once and caches it in _playlist; the non-null cast requires the fragment
     * to have been built through newInstance.
     */
    private val playlist: PlaylistResponse
        get() {
            if (_playlist == null) {
                _playlist = arguments?.getSerializable(ARG_PLAYLIST) as PlaylistResponse
            }
            return _playlist!!
        }

    val createPlaylistScrollView : NestedScrollView? get() = this.view?.findViewById(R.id.createPlaylistScrollView)

    override fun getToolbarTitle(): String? = playlist.title

    override fun initUI() {
        val user = Pref.user!!

        createPlaylistTitle?.setText(playlist.title)
        createPlaylistDescription?.setText(playlist.description)
        createPlaylistPrivateToggle?.isChecked = playlist.private ?: false

        createPlaylistRecordingsRv?.apply{
            createPlaylistScrollView?.let { this.wireScrollListener(it) }
            this.isDragAndDropEnabled = true
            this.isLocalItemsMode = false
            this.hasExtendedUI = true
            this.isOwner = true
            this.hasThreeDotsButton = true
            this.itemId = playlist.id
            this.userId = user.id
            // The title uses the list's total, not the itemsCount of the fetched page.
            this.onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    refreshTitle(this@apply.total)
                }
            }
            this.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<RecordingResponse> {
                override fun onItemSelected(item: RecordingResponse) {
                }

                override fun onItemMoved() {
                    // Sends the reordered recordings right after each move; a null from
                    // preparePlaylistData means nothing is sent.
                    sortPlaylistRecordings(preparePlaylistData() ?: return)
                }
            }
            this.initRecyclerView(Constants.VERT)
            this.start(this@EditPlaylistFragment.rvInfo)
        }

        // Shows a count before the first fetch ends, using 0 when the playlist has no stats or no
        // recording count.
        val recordingsCount = if (playlist?.stats?.recordings != null) playlist.stats!!.recordings!! else 0
        refreshTitle(recordingsCount)

        createPlaylistSaveButton?.onClick {
            hideKeyboard()
            onPostAction()
        }
    }

    override fun onPostAction() {
        // A null from preparePlaylistData stops the save before any request is made.
        tryToUpdatePlaylist(preparePlaylistData() ?: return)
    }

    private fun tryToUpdatePlaylist(data: PlaylistData) {
        // Progress is shown before the request and hidden in both the success and error callbacks;
        // the subscription goes into subscriptions with the fragment's other requests.
        showOrHideProgress(true)
        subscriptions.add(
                BackendManager.updatePlaylist(playlist.id, data.title, data.description, data.privateToggle)
                        .subscribe({
                            showOrHideProgress(false)
                            showSuccessPopup()
                        }) { error ->
                            showOrHideProgress(false)
                            error.printStackTrace()
                            alert(error.localizedMessage)
                        })
    }

    private fun showSuccessPopup() {
        // Closing the dialog forces a back navigation, which leaves the edit screen.
        PlaylistDialogManager.showPlaylistUpdatedDialog(childFragmentManager) { rvInfo.activity.forceBackPressed() }
    }

    private fun sortPlaylistRecordings(data: PlaylistData) {
        subscriptions.add(
                BackendManager.sortPlaylist(playlist.id, data.recordings)
                        .subscribe({ }) { error ->
                            error.printStackTrace()
                            // Reorder failures only show an alert, and no progress indicator is
                            // shown during the reorder request.
                            alert(error.localizedMessage)
                        })
    }
}
