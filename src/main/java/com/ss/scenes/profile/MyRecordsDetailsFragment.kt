/*
 * Shows and edits an existing recording's details on the profile screen, reusing the recording
 * details screen. The recording arrives serialized in the fragment arguments and is read lazily.
 * refreshData then reloads it from the backend once, replacing both the cached copy and the
 * editable details before redrawing. The image picker list gets the recording's current cover
 * inserted and preselected. Posting sends an update request and leaves the screen from the
 * confirmation dialog's callback.
 */
package com.ss.scenes.profile

import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageResponse
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getMentionedUsers
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.base.RecordingDetails
import com.ss.scenes.recorder.dialog.RecordingDialogsManager
import com.ss.scenes.recorder.screen.RecordDetailsFragment
import kotlin.math.max

class MyRecordsDetailsFragment : RecordDetailsFragment() {

    override val needWakeLock = false
    /**
     * Set once the backend copy is loaded or the fragment is recreated from saved state; while
     * true, refreshData does nothing.
     */
    protected var isDataUpdated = false

    companion object {
        const val ARG_RECORDING = "arg_recording"

        fun newInstance(
            recording: RecordingResponse,
            rvInfoInherited: _BaseRecyclerView.RVInfo? = null
        ): MyRecordsDetailsFragment {
            return MyRecordsDetailsFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = Bundle(2).apply {
                    putSerializable(ARG_RECORDING, recording)
                    putSerializable("RecordingSettingsArgument", recording.recordingDetails)
                }
            }
        }
    }

    private var _recording: RecordingResponse? = null

    /**
     * Reads the argument only on first access and caches it in _recording; refreshData later
     * overwrites that cache, so later reads see the backend copy. A missing argument throws, since
     * neither the cast nor !! allows null.
     */
    private val recording: RecordingResponse
        get() {
            if (_recording == null) {
                _recording = arguments?.getSerializable(ARG_RECORDING) as RecordingResponse
            }
            return _recording!!
        }


    override val recordingId: Int? get() = recording.id

    override fun getToolbarTitle(): String? = recording.song!!.title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the fragment is being recreated, so the backend reload is skipped.
        if (savedInstanceState != null) {
            isDataUpdated = true
        }
    }

    override fun initUI() {
        super.initUI()
        recordDetailsContestsContainer?.visibility = View.VISIBLE

        recordDetailsContestsTags?.isClickable = false

        recordDetailsContests?.onClick {
            alert("You should open the contest screen to submit the recording")
        }
    }

    private fun refreshUI() {
        val recording = recording

        recordDetailsTags?.setTags(recording.hashtagTagsList ?: emptyList())
    }

    /**
     * Fetches at most once per fragment instance. On failure it alerts and leaves the screen
     * through the activity's back press.
     */
    override fun refreshData() {
        if (isDataUpdated) return
        showOrHideProgress(true)
        subscriptions.add(
            BackendManager.getRecording(recording.id, true).subscribe({
                showOrHideProgress(false)
                _recording = it
                recordingDetails = it.recordingDetails
                isDataUpdated = true
                initRecordingInfo()
            }, {
                showOrHideProgress(false)
                it.printStackTrace()
                alert("Failed to fetch recording info")
                rvInfo.activity.onBackPressed()
            })
        )
    }

    override fun onImagePickerItemsFetched(
        rv: _BaseRecyclerView<ImagePickerItem>?,
        items: ArrayList<ViewType>
    ) {
        // Put the recording's current cover in front of the backend images if it isn't listed yet
        val selectedImage =
            items.find { it is ImagePickerItem && it.type == ImageType.OLD_PICKED_IMAGE }
        // Only adds the cover when no item of the OLD_PICKED_IMAGE type is already in the list, so
        // repeated calls don't duplicate it.
        if (selectedImage == null) {
            val backendImage = recording.cover
            val backendImageItem =
                ImagePickerItem(
                    ImageResponse(0, backendImage),
                    ImageType.OLD_PICKED_IMAGE
                )
            // Inserts before the first backend image but never at index 0; with no backend image
            // indexOfFirst gives -1, which max turns into 1. For example, backend images starting
            // at index 3 put the cover at index 3.
            val oldCoverIndex = max(
                items.indexOfFirst { it is ImagePickerItem && it.type == ImageType.BACKEND_IMAGE },
                1
            )
            items.add(oldCoverIndex, backendImageItem)
            rv?.adapter?.notifyItemInserted(oldCoverIndex)
        }
        // Selects whatever sits at index 1, which is the cover only when it landed there; the cast
        // yields null for a non-picker item, and fewer than two items throw.
        rv?.selectedItem = items[1] as? ImagePickerItem
        rv?.adapter?.notifyItemChanged(1)
    }

    override fun onBackButtonClicked() {
        rvInfo.activity.onBackPressed()
    }

    /**
     * On success hides progress and shows the updated dialog, whose callback force-closes the
     * screen. On failure the error message is alerted and the user stays to retry.
     */
    override fun onPostPressed(details: RecordingDetails) {
        showOrHideProgress(true)

        subscriptions.add(
            BackendManager.updateRecording(recording.id, details).subscribe({
                showOrHideProgress(false)
                RecordingDialogsManager.showRecordingUpdatedDialog(childFragmentManager) {
                    rvInfo.activity.forceBackPressed()
                }
            }, {
                it.printStackTrace()
                alert(it.localizedMessage)
                showOrHideProgress(false)
            })
        )
    }

    /**
     * Drops from the outgoing mentions every user getMentionedUsers finds in the recording's info
     * text. For example, mentions {a, b} with a in the info leaves {b}.
     */
    override fun prepareRecordingDetails(): RecordingDetails {
        val recordingDetails = super.prepareRecordingDetails()

        val allMentions = recordingDetails.mentions.orEmpty()
        val userMentions = recording.info.getMentionedUsers()

        return recordingDetails.copy(
            mentions = allMentions.filter { !userMentions.contains(it) }.toSet()
        )
    }

    override fun onBack(): Boolean = false
}
