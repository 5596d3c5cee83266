/*
 * Shows the screen that follows a finished recording and carries out its save, then lets the user
 * act on the result. The save runs as a chain: file conversion if it has not already succeeded,
 * then backend record start and stop, then upload of the merged file with mix settings. Progress
 * is shared through the RecordingInputInfo and RecordingOutputInfo singletons, which keep the
 * record uuid, the stop flag and the upload state. Because of this, opening the screen again or
 * pressing retry resumes from the saved state. Three screen states (uploading, success, failed)
 * are each applied by an initState method that first resets the layout with prepareForState.
 */
package com.ss.scenes.recorder.screen

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.airbnb.lottie.LottieAnimationView
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.activities.main.MainActivityAction
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.ConverterUtils
import com.ss.common.backend.api.RecordingMeta
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.setText
import com.ss.common.extensions.showOrHide
import com.ss.common.utils.AnalyticsManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.RecorderFragment
import com.ss.scenes.recorder.RecordingInputInfo
import com.ss.scenes.recorder.RecordingOutputInfo
import com.ss.scenes.recorder.base.RecordingDetails
import com.ss.scenes.recorder.manager.conversion.FileConversionManager
import com.ss.scenes.report.BaseReportFragment
import com.ss.scenes.report.ReportSongFragment

class RecordSaveFragment : BaseMainFragment() {
    /**
     * Timestamp used only for the elapsed-millisecond logs in saving() and onSaveSuccess(); it
     * starts at 0, so the first "upload" log prints the raw current time.
     */
    private var startTime: Long = 0
    override val needWakeLock get() = true
    /**
     * Read on first use from the argument bundle that newInstance fills; creating the fragment
     * without that bundle makes requireArguments throw.
     */
    private val details by lazy { requireArguments().getSerializable(ARG_RECORD_DETAILS) as RecordingDetails }

    // region: views
    val recordSaveAvatarView
        get() = view?.findViewById<ImageView>(R.id.recordSaveAvatarView)
    /**
     * Each getter searches the view tree on every access and returns null when the fragment has no
     * view, which is why every caller uses safe calls.
     */
    val recordSaveVideoRecordingOverlay
        get() = view?.findViewById<View>(R.id.recordSaveVideoRecordingOverlay)
    val recordSaveExplicitIconView
        get() = view?.findViewById<View>(R.id.recordSaveExplicitIconView)
    val recordSaveSongTitle
        get() = view?.findViewById<TextView>(R.id.recordSaveSongTitle)
    val songDuetBadge
        get() = view?.findViewById<View>(R.id.songDuetBadge)
    val songCsBadge
        get() = view?.findViewById<TextView>(R.id.songCsBadge)
    val songFreeBadge
        get() = view?.findViewById<View>(R.id.songFreeBadge)
    val recordSaveActionNotifyMy
        get() = view?.findViewById<View>(R.id.recordSaveActionNotifyMy)
    val recordSaveActionReportIssue
        get() = view?.findViewById<View>(R.id.recordSaveActionReportIssue)
    val recordSaveActionSingAgain
        get() = view?.findViewById<View>(R.id.recordSaveActionSingAgain)
    val recordSaveActionHome
        get() = view?.findViewById<View>(R.id.recordSaveActionHome)
    val recordSaveFailedActionHome
        get() = view?.findViewById<View>(R.id.recordSaveFailedActionHome)
    val recordSaveActionSaveNow
        get() = view?.findViewById<View>(R.id.recordSaveActionSaveNow)
    val recordSaveActionRestart
        get() = view?.findViewById<View>(R.id.recordSaveActionRestart)
    val recordSaveUsersContainer
        get() = view?.findViewById<ViewGroup>(R.id.recordSaveUsersContainer)
    val recordSaveMoreUsers
        get() = view?.findViewById<TextView>(R.id.recordSaveMoreUsers)
    val recordSaveActionsUploadSuccess
        get() = view?.findViewById<View>(R.id.recordSaveActionsUploadSuccess)
    val recordSaveActionsUploadFailed
        get() = view?.findViewById<View>(R.id.recordSaveActionsUploadFailed)
    val savingIndicator get() = view?.findViewById<LottieAnimationView>(R.id.savingIndicator)
    val recordSaveInfoTitle get() = view?.findViewById<TextView>(R.id.recordSaveInfoTitle)
    val recordSaveInfoSubTitle get() = view?.findViewById<TextView>(R.id.recordSaveInfoSubTitle)
    val recordSaveStatus get() = view?.findViewById<PulseView>(R.id.recordSaveStatus)
    // endregion

    // region: listeners
    private val share1
        get() = View.OnClickListener {
        }
    // endregion

    override fun initContents() {
        // Without the input info there is nothing to show or upload, so the user is sent to the
        // main activity instead.
        if (RecordingInputInfo.getWeakInstance() == null) {
            alert("Failed to load recording's info")
            rvInfo.activity.gotoActivity(MainActivity.newIntent(rvInfo.activity))
            return
        }
        initUI()
        // NONE and UPLOADING both start the save chain again, because an interrupted upload cannot
        // be picked up mid-transfer. SUCCESS and FAILED only restore the matching screen.
        when (RecordingOutputInfo.getInstance().uploadState) {
            RecordingOutputInfo.UploadState.NONE, RecordingOutputInfo.UploadState.UPLOADING -> {
                initStateUploading()
                startSaving()
            }
            RecordingOutputInfo.UploadState.SUCCESS -> initStateSuccess()
            RecordingOutputInfo.UploadState.FAILED -> initStateFailed()
            else -> {}
        }
    }

    private fun initUI() {
        if (context == null) {
            return
        }
        val input = RecordingInputInfo.getInstance()
        val output = RecordingOutputInfo.getInstance()
        val player = RecordManager.activeInstance
        val song = input.song
        // Throws if no user is stored in preferences; the screen assumes a signed-in user.
        val user = Pref.user!!
        val groupResponse = input.openDuet
        // The video overlay appears only when a video file was produced and the active
        // RecordManager had its camera enabled; with no active manager it stays hidden.
        val isVideoRecorded = output.videoFile != null && player != null && player.mCameraEnabled
        // Uses the avatar image from the recording details if present, otherwise the user's own
        // photo.
        recordSaveAvatarView?.loadImg(
            details.image?.imageResponse?.uri ?: user.photo
        )
        recordSaveVideoRecordingOverlay?.showOrHide(isVideoRecorded)
        recordSaveExplicitIconView?.showOrHide(details.containsOffensiveContent)
        recordSaveSongTitle?.text = song.title
        songDuetBadge?.showOrHide(song.duet == true)
        songCsBadge?.run {
            val producerLabel = song.producerLabel()
            // Hides the badge for both a null and an empty producer label.
            showOrHide(producerLabel != null && producerLabel.isNotEmpty())
            text = producerLabel
        }
        songFreeBadge?.showOrHide(song.isFree)
        initUsersContainer(groupResponse, user)
        updateStatusIcon(R.drawable.ic_upload_circle)

        recordSaveActionNotifyMy?.onClick {
            requestNotifyWhenReady()
        }

        recordSaveActionReportIssue?.onClick {
            reportSong()
        }

        recordSaveActionSingAgain?.onClick {
            singAgain()
        }
        recordSaveActionHome?.onClick { goToHomeScreen() }
        recordSaveFailedActionHome?.onClick { goToHomeScreen() }
        // Save-now re-runs the whole chain from startSaving; steps that already finished are
        // skipped through the uuid and stop flag kept in RecordingInputInfo.
        recordSaveActionSaveNow?.onClick { startSaving() }
        recordSaveActionRestart?.onClick { restartRecording() }
    }

    private fun requestNotifyWhenReady() {
        // uploadedRecording is set only by onSaveSuccess, so this request can be made only after a
        // successful upload.
        val recordingId = RecordingOutputInfo.getInstance().uploadedRecording?.id
        if (recordingId == null) {
            alert("Can't request notify")
            return
        }
        showOrHideProgress(true)
        // Both callbacks hide the progress indicator, so it never stays visible after the request
        // ends either way.
        subscriptions?.add(BackendManager.notifyWhenRecordingReady(recordingId).subscribe({
            showOrHideProgress(false)
            alert(it.message)
        }, { e -> showOrHideProgress(false).also { e.printStackTrace() }.also { alert(e.localizedMessage) } }))
    }

    private fun reportSong() {
        val song = RecordingInputInfo.getInstance().song
        val activity = rvInfo.activity
        // Built by reflection instead of a factory. It inherits this screen's rvInfo and receives
        // the song under the report fragment's argument key.
        val fragment: BaseReportFragment<SongResponse> = ReportSongFragment::class.java.newInstance()
        fragment.rvInfoInherited = rvInfo
        Bundle(1).also { args ->
            args.putSerializable("arg_items_to_report", song)
            fragment.arguments = args
        }
        activity.gotoFragment(fragment)
    }

    private fun initUsersContainer(recording: RecordingResponse?, user: UserResponse) {
        val userSection = recordSaveUsersContainer
        val moreUsersView = recordSaveMoreUsers
        // The current user is always placed first, followed by any users of the duet recording;
        // with no recording the list holds only the current user.
        val users: MutableList<UserResponse> = recording?.users?.toMutableList() ?: mutableListOf()
        users.add(0, user)
        val size = users.size
        val childCount = userSection?.childCount ?: 0
        // Fills each existing child slot in order; initUserUI hides a slot when there is no user
        // for it.
        for (userIndex in 0 until childCount) {
            initUserUI(userSection?.getChildAt(userIndex), users.getOrNull(userIndex))
        }
        // Example: 3 slots and 5 users. Slots 0 and 1 show two users, slot 2 is hidden, and the
        // label reads 5 - 3 + 1 = 3 ("+3 Users"), which accounts for the three users left unshown.
        if (childCount < size) {
            // the last slot is replaced by the "+N users" label
            val index = childCount - 1
            if (index >= 0) {
                userSection?.getChildAt(index)?.isGone = true
            }
            moreUsersView?.isVisible = true
            moreUsersView?.text = (size - childCount + 1).count(suffix = "User", pluralSuffix = "Users", preffix = "+")
        } else {
            moreUsersView?.isGone = true
        }
        moreUsersView?.onClick {
        }
    }

    private fun initUserUI(userSection: View?, user: UserResponse?) {
        if (userSection == null) {
            return
        }
        // A slot with no matching user is hidden, not left showing stale data.
        if (user == null) {
            userSection.isGone = true
            return
        }
        userSection.isVisible = true
        val subtitleView = userSection.findViewById<TextView>(R.id.subtitleView)
        subtitleView.prepareForPremiumUser(user)
        val containerView = userSection.findViewById<View>(R.id.userInfoContainerView)
        containerView.prepareForUser(user)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_player_record_save
    override fun getToolbarColor(): Int = R.color.ss_blue_really_dark

    override fun onBack(): Boolean = true

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_record_save, toolbarContainer)
        return true
    }

    /**
     * The uploading state is shown before any work starts, so retries from the failed screen
     * switch the view back at once.
     */
    private fun startSaving() {
        initStateUploading()
        // When the shared conversion instance has already succeeded, the merge is not repeated;
        // otherwise a fresh manager prepares the files.
        if (FileConversionManager.instance.isSuccessful) {
            logd("FileConversionManag", "Files already merged")
            saving()
        } else {
            logd("FileConversionManag", "Files not merged")
            subscriptions?.add(FileConversionManager.newInstance().prepareFilesToUpload().subscribe({
                if (it.isSuccess) {
                    saving()
                } else {
                    onSaveFailed(it.message)
                }
            }, { e ->
                e.printStackTrace()
                // Falls back to the generic save-failed string when the exception has no message.
                onSaveFailed(e.localizedMessage ?: getStringFromApp(R.string.record_save_failed_to_save), error = e)
            }))
        }
    }

    private fun saving() {
        logd("RecordSaveFragment", "video " + RecordingOutputInfo.getInstance().mergedFilePath)
        logd("RecordSaveFragment", "upload " + (System.currentTimeMillis() - startTime))
        // Resets the timer so the success log measures only the backend steps and upload.
        startTime = System.currentTimeMillis()
        val info = RecordingInputInfo.getInstance()
        // The upload needs the merged file; without it the save fails here, before any backend
        // call.
        if (RecordingOutputInfo.getInstance().mergedFilePath == null) {
            onSaveFailed("Video file is not created")
            return
        }
        // The chain is recordStart, then recordStop, then upload. A null uuid starts from the
        // beginning, a stopped record goes straight to upload, and otherwise only the stop
        // remains.
        if (info.uuid == null) {
            tryToStartRecord()
        } else {
            if (info.isRecordStopped) {
                onRecordFinished();
            } else {
                tryToStopRecord()
            }
        }
    }

    private fun onRecordFinished() {
        val output = RecordingOutputInfo.getInstance()
        val input = RecordingInputInfo.getInstance()
        val preferences = Pref.recorderPreferences
        // Voice level is 2 × voiceVol × voiceRecordVol; for example 0.5 and 0.8 give 0.8. Sync is
        // negated and then offset by the preset; for example sync 30 with preset 10 gives -20.
        val meta = RecordingMeta(
                ConverterUtils.convertRecordingPitch(output.pitch),
                2 * output.voiceVol * output.voiceRecordVol,
                output.musicVol,
                -output.sync + preferences.syncPreset.value)
        // saving() returns early when this path is null, so the non-null assertion relies on that
        // check.
        val videoPathForUpload = output.mergedFilePath!!
        // Lowercased duet part type, or null when no duet part was selected.
        val duetType = output.selectedDuetPart?.type?.toLowerCase()
        logd("RecordSaveFragment", "recordingMeta $meta")
        logd("RecordSaveFragment", "recordingMeta $meta")
        logd("RecordSaveFragment", "syncPreset " + preferences.syncPreset.value)
        logd("RecordSaveFragment", "mmsbEnabled " + output.isMmsbEnabled)
        subscriptions?.add(BackendManager.upload(videoPathForUpload, input.uuid!!, meta, duetType, output.isMmsbEnabled, details).subscribe({
            onSaveSuccess(it?.model)
        }, { e ->
            e.printStackTrace()
            logd("onSaveFailed", e.localizedMessage.toString())
            // Uses a default upload message when the exception carries none.
            onSaveFailed(e.localizedMessage ?: "Failed to upload the recording. Please try again later", error = e)
        }))
    }

    private fun tryToStartRecord() {
        val input = RecordingInputInfo.getInstance()
        // On success the uuid is stored and the stop step follows at once. On failure the uuid is
        // cleared, so the next retry starts a new record.
        subscriptions?.add(BackendManager.recordStart(input.branch, input.branchId).subscribe({
            input.uuid = it
            tryToStopRecord()
        }, {
            input.uuid = null
            onSaveFailed("Record not created", it.localizedMessage, it)
        }))
    }

    private fun tryToStopRecord() {
        val input = RecordingInputInfo.getInstance()

        subscriptions?.add(BackendManager.recordStop(input.branch, input.branchId, input.uuid!!).subscribe({
            // Setting the flag lets a retry after a failed upload skip the stop call and go
            // directly to onRecordFinished.
            input.isRecordStopped = true;
            onRecordFinished();
        }, { onSaveFailed("Record not created", it.localizedMessage, it) }))
    }

    private fun onSaveSuccess(recording: RecordingResponse?) {
        // Kept in the shared output info so requestNotifyWhenReady can find the recording id
        // later.
        RecordingOutputInfo.getInstance().uploadedRecording = recording
        logd("RecordSaveFragment", "success " + (System.currentTimeMillis() - startTime))
        initStateSuccess()
    }

    private fun onSaveFailed(previewMessage: String?, analyticsMessage: String? = null, error: Throwable? = null) {
        alert(previewMessage)
        // Analytics gets the detailed message when one is given, otherwise the message shown to
        // the user, or an empty string if that is null.
        AnalyticsManager.logRecordingSaveError(analyticsMessage ?: previewMessage.orEmpty())
        initStateFailed()
    }

    private fun restartRecording() {
        val activity = rvInfo.activity
        activity.forceBackPressed(3)
        // If the input info is gone by the time the back stack is popped, the user goes home
        // instead of to a new recorder.
        val info = RecordingInputInfo.getWeakInstance() ?: return goToHomeScreen()
        // Duet recordings restart from the open duet, which is asserted non-null whenever isDuet
        // is true; solo recordings restart from the song.
        val fragment = if (info.isDuet) {
            val groupResponse = info.openDuet!!
            RecorderFragment.newInstanceForRecording(groupResponse)
        } else {
            RecorderFragment.newInstance(info.song)
        }
        activity.gotoFragment(fragment)
    }

    private fun goToHomeScreen() {
        rvInfo.activity.gotoActivity(MainActivity.newIntent(rvInfo.activity))
    }

    private fun singAgain() {
        rvInfo.activity.gotoActivity(MainActivity.newIntent(rvInfo.activity, MainActivityAction.SING))
    }

    // region: state
    private fun prepareForState() {
        // Hides both action groups and stops the saving animation, so each state method starts
        // from the same baseline.
        recordSaveActionsUploadSuccess?.isGone = true
        recordSaveActionsUploadFailed?.isGone = true
        savingIndicator?.apply {
            isGone = true
            pauseAnimation()
        }
    }

    private fun initTitle(@StringRes textRes: Int) {
        recordSaveInfoTitle?.setText(getStringFromApp(textRes), true)
    }

    private fun initSubTitle(@StringRes textRes: Int) {
        recordSaveInfoSubTitle?.setText(getStringFromApp(textRes), true)
    }

    private fun initStateUploading() {
        // Every state method returns early without a view. When it does run, it also writes
        // uploadState into the shared output info, which initContents reads to restore the screen
        // later.
        if (view == null) {
            return
        }
        prepareForState()
        RecordingOutputInfo.getInstance().uploadState = RecordingOutputInfo.UploadState.UPLOADING
        updateStatusIcon(R.drawable.ic_upload_circle)
        initTitle(R.string.record_save_song_is_saving)
        initSubTitle(R.string.record_save_song_is_saving)
        savingIndicator?.apply {
            isVisible = true
            resumeAnimation()
        }
    }

    private fun initStateSuccess() {
        if (view == null) {
            return
        }
        prepareForState()
        RecordingOutputInfo.getInstance().uploadState = RecordingOutputInfo.UploadState.SUCCESS
        updateStatusIcon(R.drawable.ic_record_done)
        initTitle(R.string.record_save_recording_saved)
        initSubTitle(R.string.record_save_mixing_in_progress)
        recordSaveActionsUploadSuccess?.isVisible = true
    }

    private fun initStateFailed() {
        if (view == null) {
            return
        }
        prepareForState()
        RecordingOutputInfo.getInstance().uploadState = RecordingOutputInfo.UploadState.FAILED
        // Only the failed state passes isError, which switches the pulse to red; the other states
        // use cyan.
        updateStatusIcon(R.drawable.ic_error_cross, true)
        initTitle(R.string.record_save_do_you_wanna_start_over)
        initSubTitle(R.string.record_save_failed_to_save)
        recordSaveActionsUploadFailed?.isVisible = true
    }
    //endregion

    private fun updateStatusIcon(@DrawableRes icon: Int, isError: Boolean = false) {
        // Sets the icon and colour and then restarts the pulse on every state change.
        recordSaveStatus?.apply {
            setIconRes(icon)
            setPulseColor(if (isError) getColorFromApp(R.color.ss_red_light_light) else getColorFromApp(R.color.ss_cyan))
            startPulse()
        }
    }

    companion object {
        const val ARG_RECORD_DETAILS = "arg_record_details"

        /**
         * Stores the details under ARG_RECORD_DETAILS, where the lazy details property reads them,
         * and passes on the caller's rvInfo.
         */
        fun newInstance(details: RecordingDetails, rvInfoInherited: _BaseRecyclerView.RVInfo? = null) = RecordSaveFragment().also { f ->
            f.rvInfoInherited = rvInfoInherited
            Bundle(1).also { args ->
                args.putSerializable(ARG_RECORD_DETAILS, details)
                f.arguments = args
            }
        }
    }
}
