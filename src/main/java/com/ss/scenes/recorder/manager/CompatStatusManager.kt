/*
 * Moves the recorder screen between its stages (none, loading, start, recording, paused, preview,
 * uploading). Each step sets the status on RecordManager.activeInstance, rebuilds its UI, and then
 * starts, pauses or releases the SP audio player and recorder, the camera and the duet video.
 * Media calls use safe calls on a freshly read active instance, so with no active instance they
 * are skipped. SPPlayerWrapper listeners drive the next step: the recording listener ends the take
 * when playback completes, and the preview listener sets volumes and starts file conversion.
 * Conversion and the user's upload request meet through isReadyToUpload and
 * FileConversionManager.instance.isReady, so whichever finishes second opens the review.
 */
package com.ss.scenes.recorder.manager

import android.widget.SeekBar
import android.widget.TextView
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.pawegio.kandroid.runDelayed
import com.pawegio.kandroid.runOnUiThread
import com.ss.App
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.alert
import com.ss.common.extensions.log
import com.ss.common.extensions.milToTimeText
import com.ss.common.layout.PercentCircleImageView
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.RecorderFragment
import com.ss.scenes.recorder.RecordingInputInfo
import com.ss.scenes.recorder.RecordingOutputInfo
import com.ss.scenes.recorder.base.LyricsRenderer
import com.ss.scenes.recorder.base.RecordAction
import com.ss.scenes.recorder.base.RecordStatus
import com.ss.scenes.recorder.configureVideoPreview
import com.ss.scenes.recorder.clearVideoPreview
import com.ss.scenes.recorder.doneVideoRecord
import com.ss.scenes.recorder.initCamera
import com.ss.scenes.recorder.initDuetVideoPreviewForPreview
import com.ss.scenes.recorder.initDuetVideoPreviewForRecorder
import com.ss.scenes.recorder.initPracticeRecordingUI
import com.ss.scenes.recorder.initSP
import com.ss.scenes.recorder.pauseDuetVideoPreview
import com.ss.scenes.recorder.pausePreview
import com.ss.scenes.recorder.pauseSP
import com.ss.scenes.recorder.pauseVideoPreview
import com.ss.scenes.recorder.pauseVideoThreadRecording
import com.ss.scenes.recorder.prepareSP
import com.ss.scenes.recorder.releaseCamera
import com.ss.scenes.recorder.releaseRecordingUI
import com.ss.scenes.recorder.releaseSP
import com.ss.scenes.recorder.releaseVideoPreview
import com.ss.scenes.recorder.releaseVideoRecorder
import com.ss.scenes.recorder.resumeDuetVideoPreview
import com.ss.scenes.recorder.resumePreviewProgress
import com.ss.scenes.recorder.resumeVideoRecording
import com.ss.scenes.recorder.restartVideoPreview
import com.ss.scenes.recorder.restartVideoRecording
import com.ss.scenes.recorder.restoreDuetVideoPreview
import com.ss.scenes.recorder.savePreviewProgress
import com.ss.scenes.recorder.seekDuetVideoPreview
import com.ss.scenes.recorder.seekRecorder
import com.ss.scenes.recorder.startSP
import com.ss.scenes.recorder.stopSP
import com.ss.scenes.recorder.stopVideoPreview
import com.ss.scenes.recorder.stopVideoRecorder
import com.ss.scenes.recorder.stopVideoThreadRecording
import com.ss.scenes.recorder.manager.conversion.FileConversionManager
import com.ss.scenes.recorder.manager.utils.FileDownloadUtils
import org.at.sp.SPPlayerWrapper
import org.at.sp.SPRecorderWrapper

/**
 * Declares no fields, so all state it works on lives in RecordManager.activeInstance,
 * RecordingInputInfo and RecordingOutputInfo.
 */
object CompatStatusManager {
    /**
     * Status is assigned before prepareUiForCurrentStatus so the rebuilt UI matches it. With no
     * active instance, apply yields null and no UI is refreshed.
     */
    private fun refreshUiForStatus(newStatus: RecordStatus) = RecordManager.activeInstance?.apply {
        status = newStatus
    }?.prepareUiForCurrentStatus()

    /**
     * Logs whatever status is current, so placement matters. Called after
     * refreshUiForStatus(RecordStatus.Paused), it logs "status: Paused, action: pause".
     */
    private fun logAction(action: RecordAction) = logd("RecorderProcess", "status: ${RecordManager.activeInstance?.status?.name}, action: ${action.name}")

    ///////////////////////////////////////////////////////////////////////////
    //  RecordStatus.Some
    ///////////////////////////////////////////////////////////////////////////

    fun loadStatusNone() {
        // Resets to the idle state by tearing down audio, the timer, listeners, video recording
        // and the recording UI.
        val rm = RecordManager.activeInstance
        logd(RecordManager.LOG_TAG, "CompatStatusManager: loadStatusNone | rm != null ${rm != null}")

        //refresh ui
        refreshUiForStatus(RecordStatus.None)
        //log action
        logAction(RecordAction.load)
        //stop saved features
        rm?.isRecordingStarted = false
        //release players
        rm?.releaseSP(true, true)
        // The timer is killed and both wrapper listeners cleared, so a late onPlayCompleted cannot
        // reach endRecordProcess after the reset.
        rm?.killTimer()
        SPPlayerWrapper.setListenr(null)
        SPRecorderWrapper.setListenr(null)
        //release video features
        rm?.stopVideoThreadRecording()
        // The video thread is stopped before the recorder is stopped and released. This path
        // passes true to releaseVideoRecorder, where releaseRecorderProcess passes false.
        rm?.stopVideoRecorder()
        rm?.releaseVideoRecorder(true)
        //release ui
        rm?.releaseRecordingUI()
    }

    ///////////////////////////////////////////////////////////////////////////
    //  RecordStatus.Loading

    fun loadStatusLoading() {
        // Prepares a new session: creates the files folder, initialises SP, resets volumes and
        // then loads recorder info.
        val rm = RecordManager.activeInstance

        logd(RecordManager.LOG_TAG, "RecordManager: RecordingOutputInfo clear instance")

        //refresh ui
        refreshUiForStatus(RecordStatus.Loading)
        //log action
        logAction(RecordAction.load)
        //prepare files
        StatusLoading.prepareFilesFolder()
        //start saved features
        rm?.initSP(true, true)
        //default volume
        RecordingOutputInfo.getInstance().musicVol = 1.0f
        // The voice volume starts from the saved preference, which configurePreview overwrites
        // with the level used in the last take.
        RecordingOutputInfo.getInstance().voiceVol = Pref.recordMicVolumeDefault
        RecordingOutputInfo.getInstance().voiceRecordVol = 1.0f
        // The Temp fields are copied from the live values just set, so both pairs start out equal.
        RecordingOutputInfo.getInstance().musicVolTemp = RecordingOutputInfo.getInstance().musicVol
        RecordingOutputInfo.getInstance().voiceVolTemp = RecordingOutputInfo.getInstance().voiceVol
        //load files
        StatusLoading.loadRecorderInfo()
    }

    ///////////////////////////////////////////////////////////////////////////
    //  RecordStatus.Start

    fun loadStatusStartCompleteLoading() {
        // Runs when loading completes. It sets up duet video for recording, switches to Start and
        // prepares audio before installing the listener.
        val rm = RecordManager.activeInstance

        //init duet
        rm?.initDuetVideoPreviewForRecorder()
        //refresh ui
        refreshUiForStatus(RecordStatus.Start)
        // Logged after the refresh, so the log shows status Start with action completeLoading.
        logAction(RecordAction.completeLoading)
        logd("StatusStart", "Loading finished")
        //play audio
        rm?.prepareSP(true, false, true)
        // The listener is installed after prepareSP. When the backing track finishes, it ends the
        // take through endRecordProcess.
        setupRecorderAudioListener()
    }

    /**
     * Replaces the player listener. onLoadSuccess refreshes recording progress on the UI thread.
     */
    private fun setupRecorderAudioListener() = SPPlayerWrapper.setListenr(object : SPPlayerWrapper.Listener {
        override fun onLoadSuccess() = runOnUiThread { StatusRecording.refreshRecordingProgressUI() }
        // endRecordProcess switches to the UI thread itself, so this callback does not.
        override fun onPlayCompleted() = endRecordProcess()
    })

    ///////////////////////////////////////////////////////////////////////////
    //  complete recorder process
    ///////////////////////////////////////////////////////////////////////////

    fun endRecordProcess() = runOnUiThread {
        // A finished practice run yields no take: it is paused and returned to the Start state. A
        // real recording goes on to preview, and its video is paused.
        if (RecordingInputInfo.getInstance().isPractice) {
            logd("Play finished", "from practise")
            statusRecordingPause()
            // This is the same function as the unqualified loadStatusStartRestart.
            CompatStatusManager.loadStatusStartRestart()
        } else {
            logd("Play finished", "from recorder")
            completeRecorderProcess(true)
        }
    }

    /**
     * Ends a take and moves to preview. needToPauseVideo lets a caller whose video is already
     * paused skip those two calls; endRecordProcess passes true.
     */
    internal fun completeRecorderProcess(needToPauseVideo: Boolean) {
        val rm = RecordManager.activeInstance

        logAction(RecordAction.completeRecording)
        rm?.killTimer()
        rm?.stopSP(false, true)
        if (needToPauseVideo) rm?.pauseVideoThreadRecording()
        if (needToPauseVideo) rm?.pauseDuetVideoPreview()

        // The backend stop notice goes out before the player is released and set up again for
        // preview.
        notifyBackendRecordingStop()
        // Releases with both flags set and then re-inits with only the first set, before
        // loadStatusPreview prepares the recorded audio.
        rm?.releaseSP(true, true)
        rm?.initSP(true, false)

        loadStatusPreview()
    }

    ///////////////////////////////////////////////////////////////////////////
    //  pause
    ///////////////////////////////////////////////////////////////////////////

    fun statusRecordingPause() {
        // Pauses the take. It stops the timer, copies the button progress, pauses media only
        // during actual recording and then switches to Paused.
        val rm = RecordManager.activeInstance
        logAction(RecordAction.pause)
        rm?.killTimer()
        val pauseButton = rm?.recorderFragment?.view?.findViewById<PercentCircleImageView>(R.id.pauseButton)
        val resumeButton = rm?.recorderFragment?.view?.findViewById<PercentCircleImageView>(R.id.resumeButton)
        val practiseResumeButton = rm?.recorderFragment?.view?.findViewById<PercentCircleImageView>(R.id.resumePractiseButton)
        // The resume buttons take the pause button's ring percent so progress looks continuous. If
        // the pause button is missing, they show 0.
        val percent = pauseButton?.percent ?: 0.0f
        resumeButton?.percent = percent
        practiseResumeButton?.percent = percent

        // When StatusRecording.isActualRecording is false, only the timer stops and the status
        // changes. Audio and video are left untouched.
        if (StatusRecording.isActualRecording) {
            rm?.pauseSP(true, true)
            rm?.pauseVideoThreadRecording()
            rm?.pauseDuetVideoPreview()
        }

        refreshUiForStatus(RecordStatus.Paused)
        // This is the second pause log. The one above shows the previous status and this one shows
        // Paused.
        logAction(RecordAction.pause)
    }

    ///////////////////////////////////////////////////////////////////////////
    //  resume
    ///////////////////////////////////////////////////////////////////////////

    fun startRecordingProcessForPractice() {
        // isPractice is set before the UI refresh so the Recording UI is built for practice. The
        // recorder is then sought to 0, so practice always starts at the beginning.
        val rm = RecordManager.activeInstance
        RecordingInputInfo.getInstance().isPractice = true
        refreshUiForStatus(RecordStatus.Recording)
        logAction(RecordAction.practice)
        rm?.initPracticeRecordingUI()
        StatusRecording.refreshRecordingProgressUI()
        rm?.seekRecorder(0)
        StatusRecording.startRecorderWithTimeLead()
    }

    /**
     * Starts a real take. isRecordStopped is cleared so the next completion sends a backend stop,
     * and a backend start is sent to obtain a uuid.
     */
    fun startRecordingProcess() {
        val rm = RecordManager.activeInstance
        RecordingInputInfo.getInstance().isPractice = false
        refreshUiForStatus(RecordStatus.Recording)
        logAction(RecordAction.record)
        StatusRecording.startRecorderWithTimeLead()
        RecordingInputInfo.getInstance().isRecordStopped = false
        notifyBackendRecordingStart()
    }

    /**
     * Resumes video recording, then duet preview, then SP playback and recording. Each log shows
     * the time of the call before it under the next step's name: "resumeDuetVideoPreview 40" means
     * resumeVideoRecording took 40 ms.
     */
    fun prepareRecorderForStart() {
        val rm = RecordManager.activeInstance

        loge("RecordManagerTest", "resumeVideoRecording")
        val startTime = System.currentTimeMillis()
        rm?.resumeVideoRecording()
        loge("RecordManagerTest", "resumeDuetVideoPreview ${System.currentTimeMillis() - startTime}")
        val startTime2 = System.currentTimeMillis()
        rm?.resumeDuetVideoPreview()
        loge("RecordManagerTest", "startSP ${System.currentTimeMillis() - startTime2}")
        val startTime3 = System.currentTimeMillis()
        rm?.startSP(true, true)
        loge("RecordManagerTest", "end ${System.currentTimeMillis() - startTime3}")
    }

    ///////////////////////////////////////////////////////////////////////////
    //  stop recorder
    ///////////////////////////////////////////////////////////////////////////

    fun statusRecordingOutOfMemory() {
        // Pauses first, then waits 100 ms before stopping audio and the video recorder and
        // releasing the camera.
        loge("RecordManager", "OutOfMemory error")
        statusRecordingPause()
        runDelayed(100) {
            // The active instance is read again inside the delayed block, because it may change
            // during the 100 ms.
            RecordManager.activeInstance?.stopSP(false, true)
            RecordManager.activeInstance?.stopVideoRecorder()
            stopRecorderProcess()
        }
    }

    /**
     * Returns to Start from practice or back navigation. It clears practice mode, rewinds lyrics
     * and duet to 0, stops and re-prepares audio, restarts video and reinstalls the recording
     * listener.
     */
    fun loadStatusStartRestart() {
        val rm = RecordManager.activeInstance

        RecordingInputInfo.getInstance().isPractice = false
        val lyrics = rm?.recorderFragment?.view?.findViewById<LyricsRenderer>(R.id.lyricsView)
        lyrics?.onPlaying(0)
        refreshUiForStatus(RecordStatus.Start)
        logAction(RecordAction.restart)
        logd("StatusStart", "Restart")
        rm?.stopSP(true, true)
        rm?.prepareSP(false, false, true)
        rm?.restartVideoRecording()
        rm?.seekDuetVideoPreview(0)
        setupRecorderAudioListener()
    }

    /**
     * Resumes from Paused by switching to Recording and restarting the actual recorder.
     */
    fun loadStatusRecordingResume() {
        refreshUiForStatus(RecordStatus.Recording)
        logAction(RecordAction.resume)
        StatusRecording.actualRecorderStart()
    }

    ///////////////////////////////////////////////////////////////////////////
    //  preview
    ///////////////////////////////////////////////////////////////////////////

    private fun loadStatusPreview() {
        // Enters preview. The duet preview is set up at once, but the preview listener and audio
        // preparation wait until doneVideoRecord calls back.
        val rm = RecordManager.activeInstance

        refreshUiForStatus(RecordStatus.Preview)
        logAction(RecordAction.completeRecording)

        rm?.initDuetVideoPreviewForPreview()
        rm?.doneVideoRecord({
            setupPreviewAudioListener()
            // The active instance is read again, because the callback may run after it changed.
            RecordManager.activeInstance?.prepareSP(true, true, false)
        })
    }

    /**
     * Listens to playback of the recorded take. A successful load configures the preview, and a
     * failed load shows an alert.
     */
    private fun setupPreviewAudioListener() = SPPlayerWrapper.setListenr(object : SPPlayerWrapper.Listener {
        override fun onLoadSuccess() = configurePreview()
        override fun onLoadFailed() = runOnUiThread { alert("Failed to load recorded audio") }

        // At the end of playback, the preview is paused and the video restarted, so the take can
        // be played again from the start.
        override fun onPlayCompleted() = runOnUiThread {
            val rm = RecordManager.activeInstance
            rm?.pausePreview()
            rm?.restartVideoPreview()
            logd("representProgress", "represent on play completed")
        }
    })

    /**
     * Runs on the UI thread once recorded audio loads. It sets playback levels, fills the preview
     * UI, attaches or clears video and starts conversion.
     */
    private fun configurePreview() = runOnUiThread {
        val rm = RecordManager.activeInstance

        val info = RecordingOutputInfo.getInstance()
        // The mic level used while recording becomes the new default. If voiceVol was 0.8, the
        // preference and voiceRecordVol become 0.8, voiceVol becomes 0.5 and track 1 plays at 0.5
        // * 0.8 = 0.4.
        Pref.recordMicVolumeDefault = info.voiceVol
        info.musicVol = 1.0f
        info.voiceRecordVol = info.voiceVol
        info.voiceVol = 0.5f
        info.musicVolTemp = info.musicVol
        info.voiceVolTemp = info.voiceVol
        SPPlayerWrapper.setPitch(info.pitch)
        SPPlayerWrapper.setSync(info.sync)
        SPPlayerWrapper.setVolume(0, info.musicVol)
        SPPlayerWrapper.setVolume(1, info.voiceVol * info.voiceRecordVol)
        SPRecorderWrapper.changeVolume(info.voiceVol)
        SPPlayerWrapper.changeNeedMMSB(info.isMmsbEnabled)

        // milToTimeText turns the duration into display text, and the seek bar max uses the same
        // value.
        val duration = SPPlayerWrapper.duration()

        // Without a fragment the view setup is skipped, but the progress refresh and file
        // conversion below still run.
        if (rm?.recorderFragment != null) {
            val previewDuration = rm?.recorderFragment?.view?.findViewById<SeekBar>(R.id.previewProgressSeekbar)
            val previewDurationText = rm?.recorderFragment?.view?.findViewById<TextView>(R.id.previewDuration)

            previewDuration?.max = duration
            previewDurationText?.text = duration.milToTimeText()
            logd("Media_Player", "audio duration $duration")

            val videoFile = RecordingOutputInfo.getInstance().videoFile
            logd("Media_Player", "videoFile ${if (videoFile?.canRead() ?: false) "exists" else "not exists"}")
            logd("Media_Player", "set video path ${RecordingOutputInfo.getInstance().videoFile?.absolutePath}")
            val videoFile2 = RecordingOutputInfo.getInstance().videoFile

            // With the camera on, a missing video file shows an alert and no video preview. With
            // the camera off, any video preview is cleared.
            if (rm?.mCameraEnabled ?: false) {
                logd("VIDEOPREVIEW", "load video file")
                if (videoFile2 == null || !videoFile2.exists()) {
                    runOnUiThread {
                        alert( "Recorded video file is broken")
                        logd("Media_Player", "Recorded video file is broken| videoFile == null ${videoFile2 == null}  videoFile exists ${videoFile2?.exists()}")
                    }
                } else {
                    rm?.configureVideoPreview(videoFile2)
                }
            } else {
                rm?.clearVideoPreview()
            }
        }
        // Conversion starts only after the preview is configured, so it runs while the user
        // watches the preview.
        StatusPreview.refreshPreviewProgressUI()
        startFilesProcessing()
    }

    /**
     * Clears isReadyToUpload, so the review opens only after an upload request made from this
     * point on.
     */
    private fun startFilesProcessing() {
        val rm = RecordManager.activeInstance
        rm?.isReadyToUpload = false

        // The subscription is tied to the fragment's subscriptions. A conversion error opens the
        // review as a failed result does, where saving converts again.
        rm?.recorderFragment?.subscriptions?.add(FileConversionManager.newInstance().prepareFilesToUpload().subscribe({
            // Opens the review only if loadStatusUploading already set isReadyToUpload. If not,
            // loadStatusUploading opens it later by checking isReady.
            val currentRm = RecordManager.activeInstance
            logd("FileConversionManager", "prepareFilesToUpload finished | rm?.isReadyToUpload == true ${currentRm?.isReadyToUpload == true}")
            if (currentRm?.isReadyToUpload ?: false) {
                logd("FileConversionManager", "openRecordReviewFragment from callback")
                runOnUiThread { RecordManager.activeInstance?.openRecordReviewFragment() }
            }
        }, {
            // Conversion failure follows the same rule as success.
            if (RecordManager.activeInstance?.isReadyToUpload ?: false)
                runOnUiThread { RecordManager.activeInstance?.openRecordReviewFragment() }
        }))
    }

    /**
     * Does nothing in practice. Otherwise it stops preview playback, releases audio with the first
     * flag only and moves to Uploading.
     */
    fun statusPreviewUpload() {
        logAction(RecordAction.upload)

        val rm = RecordManager.activeInstance
        rm?.killTimer()
        if (!RecordingInputInfo.getInstance().isPractice) {
            rm?.pauseVideoPreview()
            rm?.stopSP(true, false)
            rm?.releaseSP(true, false)
            StatusPreview.refreshPreviewProgressUI()

            loadStatusUploading()
        }
    }

    /**
     * isReadyToUpload is set before isReady is checked, so a conversion still running opens the
     * review from its callback. Until then a progress dialog is shown.
     */
    private fun loadStatusUploading() {
        val rm = RecordManager.activeInstance

        refreshUiForStatus(RecordStatus.Uploading)
        logAction(RecordAction.upload)

        rm?.isReadyToUpload = true
        if (FileConversionManager.instance.isReady) {
            logd("FileConversionManager", "openRecordReviewFragment from isReady")
            rm?.openRecordReviewFragment()
        } else {
            logd("FileConversionManager", "openRecordReviewFragment is not ready")
            rm?.showProgressDialog(R.string.recording_processing)
        }
    }

    /**
     * Logged as the outside action. It pauses by status, pauses video, stops the video preview and
     * releases the camera, then saves preview progress for restoreRecorderProcess.
     */
    fun pauseRecorderProcess() {
        val rm = RecordManager.activeInstance
        logd(RecordManager.LOG_TAG, "CompatStatusManager: pauseRecorderProcess rm != null ${rm != null}")
        logAction(RecordAction.outside)
        pauseRecorder()
        stopRecorderProcess()
        rm?.savePreviewProgress()
        rm?.releaseVideoPreview()
    }

    /**
     * Only Preview and Recording need pausing. Any other status, or no active instance, does
     * nothing.
     */
    fun pauseRecorder() {
        val rm = RecordManager.activeInstance
        when (rm?.status) {
            RecordStatus.Preview -> rm?.pausePreview()
            RecordStatus.Recording -> statusRecordingPause()
            else -> {}
        }
    }

    /**
     * Logged as the inside action. Preview resumes its progress, and the listed capture statuses
     * re-open the camera; Uploading re-opens neither.
     */
    fun restoreRecorderProcess() {
        val rm = RecordManager.activeInstance
        logd(RecordManager.LOG_TAG, "CompatStatusManager: restoreRecorderProcess rm != null ${rm != null}")

        if (rm == null) return
        logAction(RecordAction.inside)

        when (rm.status) {
            RecordStatus.Preview -> rm.resumePreviewProgress()
            RecordStatus.Recording, RecordStatus.None, RecordStatus.Loading, RecordStatus.Start -> rm.initCamera()
            RecordStatus.Paused -> rm.initCamera()
            else -> {}
        }

        // Duet video is restored whatever the status.
        rm.restoreDuetVideoPreview()

        // If conversion and the upload request both finished while the screen was away, the review
        // opens here.
        if (rm.status == RecordStatus.Uploading && rm.isReadyToUpload && FileConversionManager.instance.isReady) {
            rm.openRecordReviewFragment()
        }
    }

    /**
     * Video recording is paused, not stopped, here, while the preview and the camera are shut
     * down.
     */
    private fun stopRecorderProcess() {
        val rm = RecordManager.activeInstance

        rm?.pauseVideoThreadRecording()
        rm?.pauseDuetVideoPreview()
        rm?.stopVideoPreview()
        rm?.releaseCamera()
    }

    /**
     * Tears down the same media as loadStatusNone but keeps the status and the recording UI, and
     * passes false to releaseVideoRecorder.
     */
    fun releaseRecorderProcess() {
        val rm = RecordManager.activeInstance
        rm?.releaseSP(true, true)
        rm?.killTimer()
        SPPlayerWrapper.setListenr(null)
        SPRecorderWrapper.setListenr(null)
        rm?.stopVideoThreadRecording()
        rm?.stopVideoRecorder()
        rm?.releaseVideoRecorder(false)
    }

    /**
     * Only practice skips confirmation. A missing weak instance gives null != true, so
     * confirmation is required.
     */
    fun needConformationOnBack(): Boolean = RecordingInputInfo.getWeakInstance()?.isPractice != true

    /**
     * Returns true after a practice restart, after leaving Preview or while None. Other statuses
     * are reset to None and return false.
     */
    fun actionBack() : Boolean {
        val rm = RecordManager.activeInstance
        logAction(RecordAction.back)
        if (RecordingInputInfo.getWeakInstance()?.isPractice == true) {
            statusRecordingPause()
            loadStatusStartRestart()
            return true
        }
        when (rm?.status) {
            RecordStatus.Preview -> {
                loadStatusNone()
                FileConversionManager.release()
                stopRecorderProcess()
                // For a duet, openDuet must be set or the !! throws. The new RecorderFragment
                // restarts the flow for the same song or duet.
                val fragment = if (RecordingInputInfo.getInstance().isDuet)
                    RecorderFragment.newInstanceForRecording(RecordingInputInfo.getInstance().openDuet!!)
                else
                    RecorderFragment.newInstance(RecordingInputInfo.getInstance().song)
                App.activity.gotoFragment(fragment, 1)
                return true
            }
            RecordStatus.None -> return true
            else -> {
                // Outside Preview and None, downloads are released before the reset.
                FileDownloadUtils.release()
                loadStatusNone()
            }
        }
        return false
    }

    ///////////////////////////////////////////////////////////////////////////
    //  notify backend
    ///////////////////////////////////////////////////////////////////////////

    private fun notifyBackendRecordingStart() {
        // Stores the returned uuid for the stop notice. On failure the uuid is cleared, so
        // notifyBackendRecordingStop requests a new one.
        RecordManager.activeInstance?.recorderFragment?.subscriptions?.add(BackendManager
                .recordStart(RecordingInputInfo.getInstance().branch, RecordingInputInfo.getInstance().branchId)
                .subscribe({ uuid ->
                    RecordingInputInfo.getInstance().uuid = uuid
                    log("record uuid: ${RecordingInputInfo.getInstance().uuid}")
                }, { RecordingInputInfo.getInstance().uuid = null }))
    }

    /**
     * Skipped once a stop has succeeded. isRecordStopped is set only on success and its errors are
     * ignored, so the next completion tries again.
     */
    private fun notifyBackendRecordingStop() {
        if (RecordingInputInfo.getInstance().isRecordStopped) return
        val rm = RecordManager.activeInstance
        val recordStop = {
            rm?.recorderFragment?.subscriptions?.add(
                    BackendManager.recordStop(
                            RecordingInputInfo.getInstance().branch,
                            RecordingInputInfo.getInstance().branchId,
                            RecordingInputInfo.getInstance().uuid!!)
                            .subscribe({ RecordingInputInfo.getInstance().isRecordStopped = true }, {  }))
        }
        // With no uuid, a start is sent first and the stop follows once a uuid arrives. If that
        // start fails, no stop is sent.
        if (RecordingInputInfo.getInstance().uuid == null) {
            rm?.recorderFragment?.subscriptions?.add(
                    BackendManager.recordStart(RecordingInputInfo.getInstance().branch, RecordingInputInfo.getInstance().branchId)
                            .subscribe({ uuid ->
                                RecordingInputInfo.getInstance().uuid = uuid
                                recordStop()
                            }, { RecordingInputInfo.getInstance().uuid = null }))
        } else recordStop()

    }
}
