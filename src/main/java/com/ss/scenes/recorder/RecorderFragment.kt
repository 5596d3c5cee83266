/*
 * Builds the screen for recording a song, either alone or against an existing recording (logged as
 * the duet mode), and hands nearly all recording work to a single RecordManager. The two factories
 * refuse gold content for non-premium users and put exactly one argument, a song or a recording,
 * into the bundle. onViewCreated turns that argument into the shared RecordingInputInfo before the
 * base class continues. initContents then shows warning dialogs and either starts RecordManager at
 * once or waits for onPermissionResult. The isRecorderInit flag gates pause and resume forwarding,
 * and the view getters let RecordManager find layout views by id.
 */
package com.ss.scenes.recorder

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getFreeSpace
import com.ss.common.extensions.isHeadsetOn
import com.ss.common.extensions.isPortraitMode
import com.ss.common.layout.PeakBar
import com.ss.common.layout.PercentCircleImageView
import com.ss.common.layout.ProgressView
import com.ss.common.layout.RecorderPerformanceBar
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.common.utils.PermissionsHelper
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PermissionGrantedListener
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.recorder.base.LyricsRenderer
import com.ss.scenes.recorder.dialog.DarkCameraDialog
import com.ss.scenes.recorder.dialog.HeadsetDialog
import com.ss.scenes.recorder.dialog.LowStorageSpaceDialog
import com.ss.scenes.recorder.view.FixedRatioCroppedTextureView
import com.ss.scenes.recorder.view.SyncControlView

/**
 * Owns one RecordManager for its whole life and forwards lifecycle, back and toolbar events to it;
 * the PermissionGrantedListener callback finishes setup when permission was missing at first.
 */
class RecorderFragment : BaseMainFragment(), PermissionGrantedListener {

    override fun getLayoutRes() = R.layout.fragment_recorder

    override fun getToolbarColor() = R.color.ss_blue_really_dark

    /**
     * Neither flag is reassigned in this class, so both overrides below report false to the base
     * class.
     */
    private var isFrontendNotificationEnabled = false

    private var isSoundEnabled = false

    override fun isSoundEnabled() = isSoundEnabled

    override fun isFrontendNotificationEnabled(): Boolean {
        return isFrontendNotificationEnabled
    }

    /**
     * Also read by hideStatusBar, which because of this false value always enters its fullscreen
     * branch.
     */
    override fun isStatusBarVisible() = false

    companion object {

        /**
         * The factories write the same key strings as literals, so renaming a constant without
         * changing them would make onViewCreated find no data and throw.
         */
        private const val ARG_SONG = "arg_song"
        private const val ARG_RECORDING = "arg_recording"

        /**
         * Returns null, after showing the gold error dialog, when song.gold is true and the user
         * is not premium, so callers must handle a null fragment. A null gold counts as not gold.
         * Pref.user is force-unwrapped only when gold is true, so a missing user throws only for
         * gold songs. Glide's in-memory cache is cleared on every successful creation.
         */
        fun newInstance(song: SongResponse, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): RecorderFragment? {
            if (song.gold == true && !Pref.user!!.isPremium()) {
                PaymentDialogsManager.showNonGoldErrorDialog(
                    PaymentDialogsManager.GoldErrorType.RECORD_SONG,
                    App.activity.supportFragmentManager
                )
                return null
            }

            val fragment = RecorderFragment()
            fragment.rvInfoInherited = rvInfoInherited

            // Only one of ARG_SONG or ARG_RECORDING is ever stored, and onViewCreated depends on
            // this to pick the mode.
            val args = Bundle(1)
            args.putSerializable("arg_song", song)
            fragment.arguments = args

            Glide.get(App.context).clearMemory()
            return fragment
        }

        /**
         * Same gate as newInstance but checks the recording's song. A recording whose song is null
         * passes this gate, but onViewCreated force-unwraps recording.song, so the recording must
         * carry its song.
         */
        fun newInstanceForRecording(recording: RecordingResponse, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): RecorderFragment? {
            if (recording.song?.gold == true && !Pref.user!!.isPremium()) {
                PaymentDialogsManager.showNonGoldErrorDialog(
                    PaymentDialogsManager.GoldErrorType.RECORD_RECORDING,
                    App.activity.supportFragmentManager
                )
                return null
            }

            val fragment = RecorderFragment()
            fragment.rvInfoInherited = rvInfoInherited

            val args = Bundle(1)
            args.putSerializable("arg_recording", recording)
            fragment.arguments = args

            Glide.get(App.context).clearMemory()
            return fragment
        }

    }

    /**
     * Created when the fragment is constructed, before any view exists, and released only in
     * onDetach. Its methods must therefore cope with the view getters below returning null.
     */
    private val recordManager = RecordManager(this)

    init {
        logd(RecordManager.LOG_TAG, "RecordFragment: RecordManager instance created")
    }

    /**
     * Resolves the song to record. A recording argument wins and its song is used (the duet case).
     * Otherwise the song argument is used. With neither, an exception is thrown. The shared input
     * info is set before super.onViewCreated runs, so anything the base class starts from there
     * already sees this session's data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val song = arguments?.getSerializable(ARG_SONG) as SongResponse?
        val recording = arguments?.getSerializable(ARG_RECORDING) as RecordingResponse?

        val actualSong = if (recording != null) {
            val duetSong = recording.song!!
            logd("RecorderFragment", "init duet recorder")
            duetSong
        } else if (song != null) {
            logd("RecorderFragment", "init song recorder")
            song
        } else {
            throw Exception("No song data for the recorder")
        }

        // Output info is cleared first and input info then replaced. The recording is passed as
        // null for a plain song session.
        RecordingOutputInfo.clearInstance()
        val recordingInfo = RecordingInputInfo(actualSong, recording)
        RecordingInputInfo.initInstance(recordingInfo)
        logd(RecordManager.LOG_TAG, "RecordFragment: Recording Info prepared")

        // The recording id prints as null for a plain song session.
        EventLogger.log("Fragment [${this.javaClass.simpleName}] attached with song= ${actualSong.id}" +
                "openDuet ${recording?.id}" )

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Dialogs are shown before the permission check, so they appear even when permission is
     * missing. If permission is already granted, the recorder is initialised here. Otherwise only
     * the duet UI is prepared, and init is left to onPermissionResult. isRecorderInit is set
     * before init so later pause and resume calls are forwarded.
     */
    override fun initContents() {
        showRecorderPopups()

        logd(RecordManager.LOG_TAG, "RecordFragment: initContents")
        if (PermissionsHelper.checkForRecorderPermission(rvInfo.activity as AppCompatActivity)) {
            logd(RecordManager.LOG_TAG, "RecordFragment: permission already granted")
            isRecorderInit = true
            recordManager.init()
        } else {
            logd(RecordManager.LOG_TAG, "RecordFragment: need to grant permission")

            logd(RecordManager.LOG_TAG, "RecordManager: prepareDuetUI")
            recordManager.prepareDuetUI()
        }
    }

    /**
     * Does nothing when the fragment has no context. The three checks are independent, so up to
     * three dialogs can open at once on childFragmentManager.
     */
    private fun showRecorderPopups() {
        val ctx = context ?: return

        tryToShowDarkCameraDialog()

        // Checked on every entry, unlike the dark camera dialog, which is limited by a preference
        // flag.
        if (!isHeadsetOn(ctx)) {
            showHeadsetDialog()
        }
        tryToShowLowStorageSpaceDialog()
    }

    private fun showHeadsetDialog() {
        HeadsetDialog()
            .show(childFragmentManager, null)
    }

    /**
     * Shown only while Pref.isDarkCameraDialogShowed is false. Any value change in the dialog
     * toggles the dark camera through RecordManager.
     */
    private fun tryToShowDarkCameraDialog() {
        if (!Pref.isDarkCameraDialogShowed) {
            DarkCameraDialog().apply {
                onValueChanged = {
                    recordManager.toggleDarkCamera()
                }
            }.show(childFragmentManager, null)
        }
    }

    /**
     * If reading free space throws, the value becomes null and no dialog is shown. The limit
     * 52_428_800 is 50 × 1024 × 1024. For example, 41_943_040 (40 × 1024 × 1024) is below it and
     * opens the dialog. Resolving the dialog closes the recorder.
     */
    private fun tryToShowLowStorageSpaceDialog() {
        val lowSpace : Double? = try {
             getFreeSpace()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // 50 MB
        if (lowSpace != null && lowSpace < 52_428_800.0) {
            LowStorageSpaceDialog().apply {
                onResolved = {
                    recordManager.closeRecorder()
                }
            }.show(childFragmentManager, null)
        }
    }

    /**
     * In landscape no toolbar is inflated: RecordManager wires its toolbar controls from the
     * fragment's root view, and the method returns false. It also returns false without wiring if
     * there is no view yet. In portrait the recorder toolbar is inflated into the container, wired
     * from there, and true is returned.
     */
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        if (!isPortraitMode()) {
            recordManager.initToolbarUI((view ?: return false) as ViewGroup)
            return false
        }

        inflateLayout(R.layout.toolbar_recorder, toolbarContainer)
        recordManager.initToolbarUI(toolbarContainer)

        return true
    }

    override fun onBottomPanelHidden() {
        recordManager.onBottomPanelHidden()
    }

    /**
     * Becomes true only just before recordManager.init, in initContents or onPermissionResult. It
     * keeps pause and resume from reaching an uninitialised manager and stops a second init.
     */
    private var isRecorderInit = false
    /**
     * The manager is paused before the base class handles onPause.
     */
    override fun onPause() {
        logd(RecordManager.LOG_TAG, "RecordFragment: onPause isRecorderInit $isRecorderInit")
        if (isRecorderInit) {
            recordManager.onFragmentPaused()
        }
        super.onPause()
    }

    /**
     * The base class resumes first, then the manager, but only after init.
     */
    override fun onResume() {
        super.onResume()

        logd(RecordManager.LOG_TAG, "RecordFragment: onResume isRecorderInit $isRecorderInit")
        if (isRecorderInit) {
            recordManager.onFragmentResumed()
        }
    }

    /**
     * Returns at once if init already happened, so repeated callbacks do not re-init. When
     * permission is granted late, onResume has probably already run while the flag was false and
     * skipped forwarding, so onFragmentResumed is called here by hand after init. When permission
     * is denied, the user is alerted and the activity is forced back, leaving the screen.
     */
    override fun onPermissionResult() {
        logd(RecordManager.LOG_TAG, "RecordFragment: onPermissionResult")
        if (isRecorderInit) return

        if (PermissionsHelper.hasRecorderPermission()) {
            logd(RecordManager.LOG_TAG, "RecordFragment: on permission granted")

            isRecorderInit = true
            recordManager.init()
            recordManager.onFragmentResumed()
        } else {
            logd(RecordManager.LOG_TAG, "RecordFragment: on permission denied")

            alert("You need to grant required permissions to access this feature")
            rvInfo.activity.forceBackPressed()
        }
    }

    /**
     * Runs even if the recorder was never initialised. The detached notification comes before
     * release, and both happen before the base class detaches.
     */
    override fun onDetach() {
        logd(RecordManager.LOG_TAG, "RecordFragment: onDetach")
        recordManager.onFragmentDetached()
        recordManager.release(this)
        super.onDetach()
    }

    /**
     * Whether the back press is consumed is decided entirely by RecordManager.
     */
    override fun onBack(): Boolean {
        return recordManager.onBackButtonClicked()
    }

    /**
     * The flag is assigned, not combined, so any other system UI flags already on the decor view
     * are replaced. Does nothing if the fragment has no activity or window.
     */
    fun hideStatusBar() {
        if (!isStatusBarVisible()) {
            activity?.window?.decorView?.apply {
                systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
    }


    /**
     * Each getter calls findViewById on every access and caches nothing. It returns null before
     * the view exists, after it is destroyed, or when the id is missing from the inflated layout.
     * Holders of a returned view must not keep it across view recreation.
     */
    val lyricsView: LyricsRenderer?
        get() = view?.findViewById(R.id.lyricsView)

    val previewVideoView: PlayerView?
        get() = view?.findViewById(R.id.previewVideoView)

    val duetRecorderPnPVideoView: PlayerView?
        get() = view?.findViewById(R.id.duetRecorderPnPVideoView)

    val duetRecorderVideoView: PlayerView?
        get() = view?.findViewById(R.id.duetRecorderVideoView)

    val cameraPreviewView: FixedRatioCroppedTextureView?
        get() = view?.findViewById(R.id.cameraPreviewView)

    val recorder_camera_container: ConstraintLayout?
        get() = view?.findViewById(R.id.recorder_camera_container)

    val lyricsGuideline: Guideline?
        get() = view?.findViewById(R.id.lyricsGuideline)

    val duetRecorderPnPVideoContainer: View?
        get() = view?.findViewById(R.id.duetRecorderPnPVideoContainer)

    val duetRecorderVideoContainer: View?
        get() = view?.findViewById(R.id.duetRecorderVideoContainer)

    val recorder_preview_guideline_bottom: Guideline?
        get() = view?.findViewById(R.id.recorder_preview_guideline_bottom)

    val recorder_preview_guideline_right: Guideline?
        get() = view?.findViewById(R.id.recorder_preview_guideline_right)

    val recorder_preview_guideline_top: Guideline?
        get() = view?.findViewById(R.id.recorder_preview_guideline_top)

    val recorder_preview_guideline_left: Guideline?
        get() = view?.findViewById(R.id.recorder_preview_guideline_left)

    val recorder_duet_guideline_bottom: Guideline?
        get() = view?.findViewById(R.id.recorder_duet_guideline_bottom)

    val recorder_duet_guideline_right: Guideline?
        get() = view?.findViewById(R.id.recorder_duet_guideline_right)

    val recorder_duet_guideline_top: Guideline?
        get() = view?.findViewById(R.id.recorder_duet_guideline_top)

    val recorder_duet_guideline_left: Guideline?
        get() = view?.findViewById(R.id.recorder_duet_guideline_left)


    val pausedRestartButton: View?
        get() = view?.findViewById(R.id.pausedRestartButton)
    val pausedPractiseRestartButton: View?
        get() = view?.findViewById(R.id.pausedPractiseRestartButton)
    val pausedPreviewButton: View?
        get() = view?.findViewById(R.id.pausedPreviewButton)
    val pausedPractiseRecordButton: View?
        get() = view?.findViewById(R.id.pausedPractiseRecordButton)

    val resumeButton: PercentCircleImageView?
        get() = view?.findViewById(R.id.resumeButton)
    val resumeButtonLayout: View?
        get() = view?.findViewById(R.id.resumeButtonLayout)
    val resumePractiseButton: PercentCircleImageView?
        get() = view?.findViewById(R.id.resumePractiseButton)
    val resumePractiseButtonLayout: View?
        get() = view?.findViewById(R.id.resumePractiseButtonLayout)

    /**
     * The pitch, volume and sync groups each have a board with close and OK views; the board views
     * are exposed to RecordManager.
     */
    val pitchSeekbar: SeekBar?
        get() = view?.findViewById(R.id.pitchSeekbar)
    val pitchClose: View?
        get() = view?.findViewById(R.id.pitchClose)
    val pitchBoard: View?
        get() = view?.findViewById(R.id.pitchBoard)
    val pitchOK: View?
        get() = view?.findViewById(R.id.pitchOK)
    val musicVolSeekbar: SeekBar?
        get() = view?.findViewById(R.id.musicVolSeekbar)
    val voiceVolSeekbar: SeekBar?
        get() = view?.findViewById(R.id.voiceVolSeekbar)
    val volumeClose: View?
        get() = view?.findViewById(R.id.volumeClose)
    val volumeBoard: View?
        get() = view?.findViewById(R.id.volumeBoard)
    val volumeOK: View?
        get() = view?.findViewById(R.id.volumeOK)
    val recorderSyncControl: SyncControlView?
        get() = view?.findViewById(R.id.recorderSyncControl)
    val syncClose: View?
        get() = view?.findViewById(R.id.syncClose)
    val syncBoard: View?
        get() = view?.findViewById(R.id.syncBoard)
    val syncOK: View?
        get() = view?.findViewById(R.id.syncOK)
    val previewPlayButton: View?
        get() = view?.findViewById(R.id.previewPlayButton)
    val previewPauseButton: View?
        get() = view?.findViewById(R.id.previewPauseButton)
    val previewVolumeButton: View?
        get() = view?.findViewById(R.id.previewVolumeButton)
    val previewSyncControlButton: View?
        get() = view?.findViewById(R.id.previewSyncControlButton)
    val previewProgressSeekbar: SeekBar?
        get() = view?.findViewById(R.id.previewProgressSeekbar)
    val previewCurTime: TextView?
        get() = view?.findViewById(R.id.previewCurTime)

    val recorderMmsbContainer: View?
        get() = view?.findViewById(R.id.recorderMmsbContainer)
    val recorderMmsbToggle : SwitchCompat?
        get() = view?.findViewById(R.id.recorderMmsbToggle)


    val pauseButton: PercentCircleImageView?
        get() = view?.findViewById(R.id.pauseButton)
    val pauseButtonLayout: View?
        get() = view?.findViewById(R.id.pauseButtonLayout)
    val timeLeadInText: TextView?
        get() = view?.findViewById(R.id.timeLeadInText)
    val recorderPerformanceBar: RecorderPerformanceBar?
        get() = view?.findViewById(R.id.recorderPerformanceBar)
    val recorderPractiseProgressSeekbar: SeekBar?
        get() = view?.findViewById(R.id.recorderPractiseProgressSeekbar)
    val recorderPractiseProgressDuration: TextView?
        get() = view?.findViewById(R.id.recorderPractiseProgressDuration)
    val recorderPractiseProgressCurTime: TextView?
        get() = view?.findViewById(R.id.recorderPractiseProgressCurTime)
    val albumArtContainer: View?
        get() = view?.findViewById(R.id.albumArtContainer)
    val peakBarLayout: View?
        get() = view?.findViewById(R.id.peakBarLayout)
    val loadingToolbox : View?
        get() = view?.findViewById(R.id.loadingToolbox)
    val timeText : TextView?
        get() = view?.findViewById(R.id.timeText)
    val startToolbox : View?
        get() = view?.findViewById(R.id.startToolbox)


    /**
     * Each toolbox is looked up on its own, so a missing id makes only that getter return null
     * while the others still resolve.
     */
    val recordingToolbox : View?
        get() = view?.findViewById(R.id.recordingToolbox)
    val recordingPracticeToolbox : View?
        get() = view?.findViewById(R.id.recordingPracticeToolbox)
    val pausedToolbox : View?
        get() = view?.findViewById(R.id.pausedToolbox)
    val pausedPractiseToolbox : View?
        get() = view?.findViewById(R.id.pausedPractiseToolbox)
    val previewToolbox : View?
        get() = view?.findViewById(R.id.previewToolbox)


    val previewBottom : View?
        get() = view?.findViewById(R.id.previewBottom)

    val previewBottomButtons : View?
        get() = view?.findViewById(R.id.previewBottomButtons)

    val previewPlayPauseLayout : View?
        get() = view?.findViewById(R.id.previewPlayPauseLayout)

    val previewSeekbarContainer : View?
        get() = view?.findViewById(R.id.previewSeekbarContainer)

    val recorderPractiseProgressContainer : View?
        get() = view?.findViewById(R.id.recorderPractiseProgressContainer)

    val uploadingLayout : View?
        get() = view?.findViewById(R.id.uploadingLayout)

    val othersSingContainer : View?
         get() = view?.findViewById(R.id.othersSingContainer)

    val reportSongContainer : View?
       get() = view?.findViewById(R.id.reportSongContainer)

    val recorderPerformanceLayout : View?
         get() = view?.findViewById(R.id.recorderPerformanceLayout)

    val startMonitorImage : ImageView?
        get() = view?.findViewById(R.id.startMonitorImage)

    val startPracticeButton: View?
        get() = view?.findViewById(R.id.startPracticeButton)

    val startPitchButton : View?
        get() = view?.findViewById(R.id.startPitchButton)

    val startPitchButtonIcon : ImageView?
        get() = view?.findViewById(R.id.startPitchButtonIcon)

    val recordingPitchButton : View?
        get() = view?.findViewById(R.id.recordingPitchButton)

    val recordingPitchButtonIcon : ImageView?
        get() = view?.findViewById(R.id.recordingPitchButtonIcon)

    val startVolumeButton : View?
        get() = view?.findViewById(R.id.startVolumeButton)

    val recordingVolumeButton : View?
        get() = view?.findViewById(R.id.recordingVolumeButton)

    val startMonitorButton : View?
        get() = view?.findViewById(R.id.startMonitorButton)

    val singButton: View?
        get() = view?.findViewById(R.id.singButton)

    val previewVideoViewClickableArea: View?
        get() = view?.findViewById(R.id.previewVideoViewClickableArea)

    /**
     * The generic findViewById result is cast to the declared custom type inside the getter, so a
     * layout with a different view class under one of these ids throws ClassCastException on
     * access rather than returning null.
     */
    val downloadProgressBar: ProgressView?
        get() = view?.findViewById(R.id.downloadProgressBar)
    val peakBar: PeakBar?
        get() = view?.findViewById(R.id.peakBar)
}
