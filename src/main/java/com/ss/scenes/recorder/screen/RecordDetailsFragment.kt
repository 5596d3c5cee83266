/*
 * Collects the details for a finished recording: cover image, description with mentions, tags,
 * several switches, privacy, inner circles and contests. It packs them into a RecordingDetails
 * that goes to RecordSaveFragment. The shared state is recordingDetails, which is read from the
 * arguments or saved state and pushed into the views by initRecordingInfo. The picker, tag and
 * panel callbacks replace it through copy. prepareRecordingDetails then combines it with the live
 * view values. Back must be pressed twice within a delay to throw the take away and reopen the
 * recorder.
 */
package com.ss.scenes.recorder.screen

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayed
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.MainActivity
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageResponse
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getMentionedUsers
import com.ss.common.extensions.getSize
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.optimizeTagsWidth
import com.ss.common.extensions.prepareMentionsString
import com.ss.common.extensions.prepareMentionsStringForUpload
import com.ss.common.extensions.removeImages
import com.ss.common.extensions.setupMentionsProvider
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.updateToggle
import com.ss.common.layout.DetailsSwitchView
import com.ss.common.layout.SnapIconsView
import com.ss.common.layout.utils.TagsInputUtils
import com.ss.common.utils.PermissionsHelper
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.widget.ImagePickerRecyclerView
import com.ss.scenes.base.rv.widget.InfoPickerRecyclerView
import com.ss.scenes.base.rv.widget.InnerCirclesPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.RecorderFragment
import com.ss.scenes.recorder.RecordingInputInfo
import com.ss.scenes.recorder.RecordingOutputInfo
import com.ss.scenes.recorder.base.RecordingDetails
import com.ss.scenes.recorder.base.RecordingPrivacyType
import com.ss.scenes.recorder.showPickContestBottomPanel
import com.suke.widget.SwitchButton
import java.io.File

/**
 * Implements PhotoPickerFragment so the host activity can hand a chosen picture back through
 * openImage, and the picker dialog can be raised through showImagePickerDialog.
 */
open class RecordDetailsFragment : BaseMainFragment(), PhotoPickerFragment {

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the details snapshot; onCreate reads
         * it back.
         */
        private const val FIELD_SETTINGS = "RecordingSettings"
        /**
         * Argument key read lazily by the recordingDetails getter; callers put a serialized
         * RecordingDetails here to open the screen prefilled.
         */
        const val ARGUMENT_SETTINGS = "RecordingSettingsArgument"
    }

    override fun getLayoutRes(): Int = R.layout.fragment_record_details

    override val needWakeLock = true

    // Views

    val recordDetailsImagePickerRV: ImagePickerRecyclerView?
        get() = view?.findViewById(R.id.recordDetailsImagePickerRV)

    /**
     * Like every view property here, the getter looks the view up again on each access. It yields
     * null before the view is created or after it is destroyed, which is why every use goes
     * through a safe call.
     */
    val recordDetailsDescription: MultiAutoCompleteTextView?
        get() = view?.findViewById(R.id.recordDetailsDescription)

    val recordDetailsTags: TagContainerLayout?
        get() = view?.findViewById(R.id.recordDetailsTags)

    val recordDetailsAllowLoves: DetailsSwitchView?
        get() = view?.findViewById(R.id.recordDetailsAllowLoves)

    val recordDetailsAllowComments: DetailsSwitchView?
        get() = view?.findViewById(R.id.recordDetailsAllowComments)

    val recordDetailsTrackViews: DetailsSwitchView?
        get() = view?.findViewById(R.id.recordDetailsTrackViews)

    val recordDetailsSocialNetwork: DetailsSwitchView?
        get() = view?.findViewById(R.id.recordDetailsSocialNetwork)

    val recordDetailsViewOnProfile: DetailsSwitchView?
        get() = view?.findViewById(R.id.recordDetailsViewOnProfile)

    val recordDetailsAllowDuetsJams: DetailsSwitchView?
        get() = view?.findViewById(R.id.recordDetailsAllowDuetsJams)

    val recordDetailsContainsOffensive: DetailsSwitchView?
        get() = view?.findViewById(R.id.recordDetailsContainsOffensive)

    val recordDetailsPrivacyRV: InfoPickerRecyclerView?
        get() = view?.findViewById(R.id.recordDetailsPrivacyRV)

    val recordDetailsFilesInfoContainer: ViewGroup?
        get() = view?.findViewById(R.id.recordDetailsFilesInfoContainer)

    val recordDetailsFilesInfoText: TextView?
        get() = view?.findViewById(R.id.recordDetailsFilesInfoText)

    val recordDetailsContestsContainer: ViewGroup?
        get() = view?.findViewById(R.id.recordDetailsContestsContainer)

    val recordDetailsAvatarView: ImageView?
        get() = view?.findViewById(R.id.recordDetailsAvatarView)

    val recordDetailsSnapIconsView: SnapIconsView?
        get() = view?.findViewById(R.id.recordDetailsSnapIconsView)

    val recordDetailsTagInput: AutoCompleteTextView?
        get() = view?.findViewById(R.id.recordDetailsTagInput)

    val recordDetailsPost: View?
        get() = view?.findViewById(R.id.recordDetailsPost)

    val recordDetailsShareWithIc: View?
        get() = view?.findViewById(R.id.recordDetailsShareWithIc)

    val recordDetailsContests: View?
        get() = view?.findViewById(R.id.recordDetailsContests)

    val recordDetailsShareWithIcSpinnerText: TextView?
        get() = view?.findViewById(R.id.recordDetailsShareWithIcSpinnerText)

    val recordDetailsIcsTags: TagContainerLayout?
        get() = view?.findViewById(R.id.recordDetailsIcsTags)

    val recordDetailsContestsSpinnerText: TextView?
        get() = view?.findViewById(R.id.recordDetailsContestsSpinnerText)

    val recordDetailsContestsTags: TagContainerLayout?
        get() = view?.findViewById(R.id.recordDetailsContestsTags)

    val recordDetailsVisibilityDetails: TextView?
        get() = view?.findViewById(R.id.recordDetailsVisibilityDetails)

    /**
     * Inflates the custom toolbar and routes its back button through onBackButtonClicked, so
     * subclasses can override the toolbar back action separately from the system back press.
     */
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_record_details, toolbarContainer)
        toolbarContainer.findViewById<View>(R.id.toolbar_recorder_back)?.onClick { onBackButtonClicked() }
        return true
    }

    /**
     * Default back action applies the same double-press confirmation as the system back press.
     */
    protected open fun onBackButtonClicked() {
        onBack()
    }

    /**
     * The title is the current song's title, or null once the weakly held input info is gone.
     */
    override fun getToolbarTitle(): String? {
        return RecordingInputInfo.getWeakInstance()?.song?.title
    }

    override fun getToolbarColor() = R.color.ss_blue_really_dark

    /**
     * The first press sets isTwice, shows the loss warning and schedules a reset after
     * Constants.CONFIRM_DELAY. A second press before the reset restarts recording. For example,
     * pressing at time zero warns, and pressing again inside the delay restarts; a press after the
     * delay only warns again. It always returns true, so the press is consumed either way.
     */
    override fun onBack(): Boolean {
        if (isTwice) {
            restartRecording()
        } else {
            isTwice = true
            alert(R.string.recording_lost_warning)
            runDelayed(Constants.CONFIRM_DELAY) {
                isTwice = false
            }
        }
        return true
    }

    /**
     * True only during the confirmation window opened by the first back press.
     */
    private var isTwice = false

    /**
     * If the weakly held input info has been collected, there is nothing to re-record, so it falls
     * back to MainActivity. Otherwise it opens a fresh RecorderFragment, either for the duet being
     * joined or for the song.
     */
    private fun restartRecording() {
        val recordingInputInfo = RecordingInputInfo.getWeakInstance()
        if (recordingInputInfo == null) {
            rvInfo.activity.gotoActivity(MainActivity.newIntent(rvInfo.activity))
            return
        }
        // Relies on isDuet implying openDuet is non-null; otherwise the !! throws.
        val fragment = if (recordingInputInfo.isDuet) RecorderFragment.newInstanceForRecording(recordingInputInfo.openDuet!!)
        else RecorderFragment.newInstance(recordingInputInfo.song)
        rvInfo.activity.gotoFragment(fragment, -1)
    }

    /**
     * Null by default; subclasses that edit an existing recording can supply its id, which is
     * passed to the contest picker.
     */
    protected open val recordingId: Int?
        get() = null

    // UI actions

    private var _recordingDetails: RecordingDetails? = null
    /**
     * The getter fills the backing field lazily. It first tries the arguments, then a default
     * RecordingDetails copy, so reads yield a value even after null is assigned. An assigned null
     * makes the next read rebuild from the arguments.
     */
    protected var recordingDetails: RecordingDetails?
        get() {
            if (_recordingDetails == null) {
                _recordingDetails = (arguments?.getSerializable(ARGUMENT_SETTINGS) as? RecordingDetails)
            }
            if (_recordingDetails == null) {
                _recordingDetails = RecordingDetails().copy()
            }
            return _recordingDetails
        }
        set(value) {
            _recordingDetails = value
        }

    /**
     * Saved state wins over the arguments: when a snapshot exists it replaces whatever the getter
     * would load. A value of another type is ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            (savedInstanceState.getSerializable(FIELD_SETTINGS) as? RecordingDetails)?.let {
                recordingDetails = it
            }
        }
    }

    /**
     * The snapshot is built from the live views, but prepareRecordingDetails takes the image from
     * the picker's selection. A stored image is therefore copied back in so a picked picture
     * survives recreation. Any exception is printed and swallowed, so super is still called.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            outState.putSerializable(FIELD_SETTINGS, if (recordingDetails?.image != null) prepareRecordingDetails().copy(image = recordingDetails?.image) else prepareRecordingDetails())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Order matters: initUI must set up the image picker and listeners before initRecordingInfo
     * adds the stored image and sets values.
     */
    override fun initContents() {
        initUI()
        initRecordingInfo()
    }

    /**
     * Pushes the stored details into the views. The description is stripped of images and its
     * mentions are converted for display before it is shown.
     */
    protected fun initRecordingInfo() {
        recordingDetails?.let { recordingDetails ->
            if (recordingDetails.image != null) {
                recordDetailsImagePickerRV?.addLocalImage(recordingDetails.image)
            }
            recordDetailsDescription?.setText(recordingDetails.description.removeImages().prepareMentionsString(true))
            recordDetailsTags?.tags = recordingDetails.tags
            recordDetailsAllowLoves?.isChecked = recordingDetails.allowLoves
            recordDetailsAllowComments?.isChecked = recordingDetails.allowComments
            recordDetailsTrackViews?.isChecked = recordingDetails.trackViews
            recordDetailsSocialNetwork?.isChecked = recordingDetails.socialNetworks
            recordDetailsViewOnProfile?.isChecked = recordingDetails.viewOnProfile
            recordDetailsAllowDuetsJams?.isChecked = recordingDetails.allowDuet
            recordDetailsContainsOffensive?.isChecked = recordingDetails.containsOffensiveContent
        }
        // The privacy list always holds every RecordingPrivacyType value, with the stored type
        // preselected. Selecting an item writes the type back and refreshes the UI that depends on
        // privacy.
        recordDetailsPrivacyRV?.let { rv ->
            rv.localItems = RecordingPrivacyType.values().toList()
            rv.selectedItem = recordingDetails?.privacyType
            rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
                override fun onItemSelected(item: InfoSpinnerItem) {
                    // The cast holds because localItems are only RecordingPrivacyType values.
                    recordingDetails?.let { it.privacyType = item as RecordingPrivacyType }
                    updatePrivacyToggle()
                }
            }
            rv.initRecyclerView(Constants.HORZ)
            rv.start(rvInfo)
        }
        // Runs once here so the dependent UI matches the initial privacy even if the user never
        // touches the list.
        updatePrivacyToggle()
    }

    /**
     * Privacy affects three places: the view-on-profile toggle, the inner circle text, and whether
     * contests are enabled.
     */
    private fun updatePrivacyToggle() {
        updateOpenDuetToggle()
        refreshShareWithIcUI()
        refreshContestsUI()
    }

    /**
     * Prepares the static parts: hides the files info and contests containers, shows the user's
     * avatar and snapicons from Pref, and wires tag input, mentions, the image picker and buttons.
     */
    protected open fun initUI() {
        recordDetailsFilesInfoContainer?.visibility = View.GONE
        recordDetailsContestsContainer?.visibility = View.GONE

        recordDetailsAvatarView?.loadImg(Pref.user?.photo)
        recordDetailsSnapIconsView?.setSnapicons(Pref.user?.snapicons)
        TagsInputUtils.prepareInputs(rvInfo, recordDetailsTagInput, recordDetailsTags)
        recordDetailsDescription?.setupMentionsProvider(rvInfo)

        // After each fetch the picker gets a chance to reselect a local image, through the
        // overridable onImagePickerItemsFetched.
        recordDetailsImagePickerRV?.let { rv ->
            rv.initRecyclerView(Constants.HORZ, onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    onImagePickerItemsFetched(recordDetailsImagePickerRV, rv.items)
                }
            })
            rv.start(rvInfo)
        }
        recordDetailsPost?.onClick {
            tryToPostRecording()
        }

        recordDetailsShareWithIc?.onClick {
            showOrHideBottomPanel(true, bottomPanelType = BottomPanelType.ShareWithIC)?.also {
                prepareIcPickersPanel(it)
            }
        }

        // A picked contest is added only if no contest with the same contest_id is already listed.
        // For example, with [id 1], picking id 1 leaves the list unchanged, while picking id 2
        // gives [1, 2]. The details are then replaced with a copy and the tags are rebuilt.
        recordDetailsContests?.onClick {
            showPickContestBottomPanel(recordingId) {
                val contests = (recordingDetails?.contests.orEmpty()).toMutableList()
                if (contests.none { contest -> contest.contest_id == it.contest_id }) {
                    contests.add(it)
                }
                recordingDetails = recordingDetails?.copy(contests = contests)
                refreshContestsUI()
            }
        }

        // The allow-duets switch is one input to the view-on-profile toggle, so each change
        // re-evaluates it.
        recordDetailsAllowDuetsJams?.onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { _, _ ->
            updateOpenDuetToggle()
        }
    }

    /**
     * Preselects the circles already stored, so reopening the panel shows the current choice. Only
     * the confirm button writes the selection back, so closing the panel another way leaves the
     * details unchanged.
     */
    private fun prepareIcPickersPanel(it: View) {
        val innerCirclesRV = it.findViewById<InnerCirclesPickerRecyclerView>(R.id.share_with_ic_bottom_ic_picker_rv)
        val confirmOkBtn = it.findViewById<View>(R.id.share_with_ic_bottom_button)
        innerCirclesRV.selectedItems.also {
            it.clear()
            it.addAll(recordingDetails?.innerCircles.orEmpty())
        }
        innerCirclesRV.initRecyclerView(Constants.VERT)
        innerCirclesRV.start(rvInfo)

        confirmOkBtn.onClick {
            recordingDetails = recordingDetails?.copy(innerCircles = innerCirclesRV.selectedItems.toList())
            refreshShareWithIcUI()
            showOrHideBottomPanel(false)
        }
    }

    /**
     * Builds a text report of file sizes for the input song and duet video and for each output
     * file. The mp3 path is the wav path with ".mp3" appended. A null merged path is reported as a
     * failed merge instead of a size.
     */
    private fun prepareFilesInfo(): String {
        val sb = StringBuilder()

        val inputFiles = RecordingInputInfo.getWeakInstance()
        val outputFiles = RecordingOutputInfo.getInstance()

        sb.append("Input \n")
        sb.append("Song: ${inputFiles?.musicFile?.getSize()} \n")
        sb.append("First layer duet video: ${inputFiles?.recordFile?.getSize()} \n")

        sb.append("\nOutput\n")
        sb.append("Recorded video: ${outputFiles.videoFile.getSize()} \n")
        sb.append("Recorded audio - wav: ${outputFiles.audioFile.getSize()} \n")
        sb.append("Recorded audio - mp3: ${File(outputFiles.audioFile.absolutePath + ".mp3").getSize()} \n")
        val mergedFilePath = outputFiles.mergedFilePath
        val mergeFile = if (mergedFilePath != null) File(mergedFilePath).getSize() else "Failed to merge files"
        sb.append("Merger file - for upload: $mergeFile \n")
        return sb.toString()
    }

    /**
     * The tags are built from innerCircles in the same order. This lets a cross-click at a given
     * position remove the same index from both the stored list and the tag view. The spinner text
     * and privacy explanation follow whether any circles remain.
     */
    private fun refreshShareWithIcUI() {
        val innerCircles: List<InnerCircleResponse> = recordingDetails?.innerCircles.orEmpty()
        fun refreshText(items: List<*>) {
            recordDetailsShareWithIcSpinnerText?.setText(if (items.isEmpty()) R.string.select_inner_circle else R.string.sharing_with)
        }
        refreshText(innerCircles)
        recordDetailsIcsTags?.let { tags ->
            tags.showOrHide(innerCircles.isNotEmpty())
            tags.tags = innerCircles.map { it.title }
            tags.optimizeTagsWidth()
            tags.setOnTagClickListener(object : TagView.OnTagClickListener {
                override fun onTagCrossClick(position: Int) {
                    val updatedCircles = recordingDetails?.innerCircles?.toMutableList()
                    updatedCircles?.removeAt(position)
                    recordingDetails = recordingDetails?.copy(innerCircles = updatedCircles)
                    tags.removeTag(position)
                    if (tags.tags.isEmpty()) {
                        // Hidden once the last circle is removed, matching showOrHide on the next
                        // refresh.
                        tags.visibility = View.GONE
                    }
                    refreshPrivacyExplanationText(tags.tags.isNotEmpty())
                    refreshText(tags.tags)
                }

                override fun onSelectedTagDrag(position: Int, text: String?) {}

                override fun onTagClick(position: Int, text: String?) {}

                override fun onTagLongClick(position: Int, text: String?) {}
            })
        }
        refreshPrivacyExplanationText(innerCircles.isNotEmpty())
    }

    /**
     * Contests are disabled whenever privacy is PRIVATE. In that case only the tags are cleared;
     * the stored contests stay in recordingDetails. Switching back to PUBLIC therefore shows them
     * again, while prepareRecordingDetails sends an empty list for PRIVATE.
     */
    fun refreshContestsUI() {
        val enabled = recordingDetails?.privacyType != RecordingPrivacyType.PRIVATE
        fun refreshText(items: List<*>) {
            recordDetailsContestsSpinnerText?.setText(if (items.isEmpty()) R.string.select_contest else R.string.sharing_with)
        }
        recordDetailsContests?.isEnabled = enabled
        recordDetailsContestsTags?.isEnabled = enabled
        recordDetailsContestsSpinnerText?.setTextColor(getColorAltFromApp(if (enabled) R.attr.mainTextColor else R.attr.subTextColor, context))

        if (!enabled) {
            recordDetailsContestsTags?.let { tags ->
                tags.tags = emptyList()
                tags.visibility = View.GONE
            }
            refreshText(emptyList<ContestResponse>())
            return
        }

        val contests: List<ContestResponse> = recordingDetails?.contests.orEmpty()
        refreshText(contests)
        recordDetailsContestsTags?.let { tags ->
            tags.showOrHide(contests.isNotEmpty())
            tags.tags = contests.map { it.name }
            tags.optimizeTagsWidth()
            tags.setOnTagClickListener(object : TagView.OnTagClickListener {
                override fun onTagCrossClick(position: Int) {
                    // Removal works on a copy of the stored list, indexed by tag position, which
                    // matches because the tags were mapped from contests in order.
                    val updatedContests = recordingDetails?.contests.orEmpty().toMutableList()
                    // Contests the recording was already submitted to can't be removed
                    if (updatedContests.getOrNull(position)?.isRecordingSubmitted == true) {
                        alert("You can't un-submit your recording from the contest")
                        return
                    }
                    updatedContests.removeAt(position)
                    recordingDetails = recordingDetails?.copy(contests = updatedContests)
                    tags.removeTag(position)
                    if (tags.tags.isEmpty()) {
                        tags.visibility = View.GONE
                    }
                    refreshText(tags.tags)
                }

                override fun onSelectedTagDrag(position: Int, text: String?) {}

                override fun onTagClick(position: Int, text: String?) {}

                override fun onTagLongClick(position: Int, text: String?) {}
            })
        }
    }

    /**
     * Fills the "who can see" sentence from privacy and whether inner circles are selected. For
     * example, MEMBERS_ONLY with circles gives "members & the Inner Circles you've selected.". A
     * null privacy passes null into the format string.
     */
    private fun refreshPrivacyExplanationText(isSharedWithIC: Boolean) {
        val text = when (recordingDetails?.privacyType) {
            null -> null
            RecordingPrivacyType.PRIVATE -> if (isSharedWithIC) "only you & the Inner Circles you've selected." else "only you."
            RecordingPrivacyType.PUBLIC -> if (isSharedWithIC) "members, non-members & the Inner Circles you've selected." else "members & non-members."
            RecordingPrivacyType.MEMBERS_ONLY -> if (isSharedWithIC) "members & the Inner Circles you've selected." else "members."
        }
        recordDetailsVisibilityDetails?.text = getString(R.string.who_can_see_my_recording, text)
    }

    /**
     * The flag passed is true when privacy is PRIVATE or the allow-duets switch is not checked.
     * For example, PUBLIC with duets checked gives false, and PRIVATE gives true whatever the
     * switch says.
     */
    private fun updateOpenDuetToggle() {
        recordDetailsViewOnProfile?.let {
            it.updateToggle(recordingDetails?.privacyType == RecordingPrivacyType.PRIVATE || recordDetailsAllowDuetsJams?.isChecked != true)
        }
    }

    /**
     * When the picker holds a local image, the item at index 1 is selected and redrawn. This
     * expects the fetched list to have at least two entries, with the local image at index 1.
     */
    protected open fun onImagePickerItemsFetched(rv: _BaseRecyclerView<ImagePickerItem>?, items: ArrayList<ViewType>) {
        if (recordDetailsImagePickerRV?.localImage != null) {
            rv?.selectedItem = items[1] as? ImagePickerItem
            rv?.adapter?.notifyItemChanged(1)
        }
    }

    /**
     * Builds the outgoing details from the live views plus the stored privacy, circles and
     * contests. A missing switch view reads as false, and a null privacy defaults to PUBLIC.
     */
    protected open fun prepareRecordingDetails(): RecordingDetails {
        val tempMentionedText = recordDetailsDescription?.text?.let { it.prepareMentionsStringForUpload() }
        // If the edited text matches the stored description with its images removed, the stored
        // description is kept, so embedded images survive an unchanged description. Any edit
        // replaces it with the new text, which has no images.
        val textWithMentions =
                if (tempMentionedText == recordingDetails?.description?.let { it.removeImages() }) recordingDetails?.description
                else tempMentionedText

        // The picker's current selection becomes the image, which can be null.
        val image = recordDetailsImagePickerRV?.selectedItem

        return RecordingDetails(
                image,
                textWithMentions.orEmpty(),
                recordDetailsTags?.tags.orEmpty(),
                recordingDetails?.privacyType ?: RecordingPrivacyType.PUBLIC,
                recordingDetails?.innerCircles,
                if (recordingDetails?.privacyType == RecordingPrivacyType.PRIVATE) emptyList() else recordingDetails?.contests,
                textWithMentions.getMentionedUsers(),
                recordDetailsAllowLoves?.isChecked == true,
                recordDetailsAllowComments?.isChecked == true,
                recordDetailsTrackViews?.isChecked == true,
                recordDetailsSocialNetwork?.isChecked == true,
                recordDetailsViewOnProfile?.isChecked == true,
                recordDetailsAllowDuetsJams?.isChecked == true,
                recordDetailsContainsOffensive?.isChecked == true)
    }

    /**
     * Hides the keyboard and logs the snapshot before handing it to onPostPressed.
     */
    private fun tryToPostRecording() {
        val details = prepareRecordingDetails().also { rvInfo.activity.hideKeyboard() }
        logd("RecordingDetails", details.toString())
        onPostPressed(details)
    }

    /**
     * The default continues to the save screen; subclasses override this to handle posting
     * differently.
     */
    protected open fun onPostPressed(details: RecordingDetails) {
        rvInfo.activity.gotoFragment(RecordSaveFragment.newInstance(details))
    }

    // Open image picker

    override fun showImagePickerDialog() {
        // Without a context the dialog is skipped. Camera and Storage both call getPhoto, with
        // true and false respectively, and only when the activity is a PhotoPickerActivity;
        // otherwise they do nothing.
        AlertDialog.Builder(context ?: return)
                .setTitle("Choose a picture")
                .setMessage("You can choose your record's picture by camera or from your storage.")
                .setPositiveButton("Camera") { _, _ -> (rvInfo.activity as? PhotoPickerActivity)?.getPhoto(true) }
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Storage") { _, _ -> (rvInfo.activity as? PhotoPickerActivity)?.getPhoto(false) }
                .show()
    }

    /**
     * Stops when the camera permission check fails. The cast requires the activity to be an
     * AppCompatActivity, and the picture is then requested from storage.
     */
    fun openImagePicker() {
        if (!PermissionsHelper.checkForCameraPermission(rvInfo.activity as AppCompatActivity))
            return
        if (activity is PhotoPickerActivity) (activity as PhotoPickerActivity).getPhoto(false)
    }

    /**
     * Wraps the picked Uri as a local picker item and stores it in the details, so
     * onSaveInstanceState keeps it, then shows it in the picker.
     */
    override fun openImage(data: Uri) {
        val image = ImagePickerItem(ImageResponse(0, data.toString()), ImageType.LOCAL_IMAGE)
        recordingDetails = recordingDetails?.copy(image = image)
        recordDetailsImagePickerRV?.addLocalImage(image)
    }
}
