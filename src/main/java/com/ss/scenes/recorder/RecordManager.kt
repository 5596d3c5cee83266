/*
 * Runs a camera and audio recording screen for one RecorderFragment, from setup through the
 * fragment's lifecycle. The constructor makes the instance the process-wide activeInstance. init
 * then clears the shared output info, acquires the camera, sets up the 640x640 preview, the frame
 * queues and the UI, and moves the status manager from none to loading. Resume takes a wake lock,
 * turns on sustained performance mode and registers a call-state listener; pause undoes these and
 * pauses the recording process, and detach drops view references. Frame counters, queues, the
 * camera and the FFmpeg recorder are internal fields that other code in this package reads and
 * writes.
 */
package com.ss.scenes.recorder

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ProgressDialog
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.TextureView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayed
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.extensions.alert
import com.ss.common.extensions.prepareWakeLock
import com.ss.common.utils.PermissionsHelper
import com.ss.scenes.base.rv.widget.LyricsPartsRecyclerView
import com.ss.scenes.recorder.base.RecordStatus
import com.ss.scenes.recorder.base.RecorderPreferences
import com.ss.scenes.recorder.manager.CompatStatusManager
import com.ss.scenes.recorder.manager.HeadPhoneManager
import com.ss.scenes.recorder.manager.data.FrameToRecord
import com.ss.scenes.recorder.manager.data.RecordFragmentTimestamps
import com.ss.scenes.recorder.manager.thread.VideoRecordThread
import com.ss.scenes.recorder.screen.RecordDetailsFragment
import java.util.Stack
import java.util.Timer
import java.util.concurrent.LinkedBlockingQueue
import omrecorder.Recorder
import org.bytedeco.javacv.FFmpegFrameRecorder

class RecordManager(recorderFragment: RecorderFragment?) {

    companion object {
        /** preferred preview width:640  高：640 */
        const val PREFERRED_WIDTH = 640
        const val PREFERRED_HEIGHT = 640

        /**
         * Tag passed to every logd call in this class except the status and guideline logs.
         */
        internal val LOG_TAG = "RecordManager"

        /**
         *  激活的RecordManager
         */
        var activeInstance: RecordManager? = null
    }
    /** 录屏片段 */
    var recorderFragment: RecorderFragment? = null


    /**
     * Set by the first back press that needs confirmation, and cleared by a delayed callback or by
     * init. A second press before it clears goes straight to actionBack.
     */
    @Volatile
    private var isTwice = false
    /** 是否已经开始录影  */
    internal var isRecordingStarted = false
    /** 是否已经准备好上传 */
    internal var isReadyToUpload = false
    /**
     * Kept as a field because the same listener object must be passed again with LISTEN_NONE to
     * stop call-state updates.
     */
    private val phoneStateListener: PhoneStateListener = RecordManagerPhoneStateListener()
    @Volatile
    internal var mCamera: Camera? = null
    /** 录音器 */
    var audioRecorder: Recorder? = null
    /** 视频录制线程 */
    internal var mVideoRecordThread: VideoRecordThread? = null
    @Volatile
    internal var mRecording = false
    /**
     * Non-null only between enableScreenOn and disableScreenOn, so a repeated resume does not
     * acquire a second lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    internal var isVideoRecordingStarted = false
    /**
     * init resets this to the front camera, whatever camera the previous session used.
     */
    internal var mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT
    /** 采样音频速率  44100 */
    internal val sampleAudioRateInHz = 44100
    /** 帧记录计数 */
    internal var mFrameRecordedCount = 0
    /** 帧进行的总数量 */
    internal var mFrameToRecordCount = 0
    /** 待录影的帧队列 */
    internal var mFrameToRecordQueue: LinkedBlockingQueue<FrameToRecord>? = null
    /** 再生帧队列 */
    internal var mRecycledFrameQueue: LinkedBlockingQueue<FrameToRecord>? = null
    /** 预览进度 */
    internal var previewProgress: Int = 0
    /**
     * These sizes are overwritten with the PREFERRED constants, which have the same values,
     * whenever initCameraRecorder runs.
     */
    internal var mPreviewWidth = 640
    internal var mPreviewHeight = 640
    internal var videoWidth = 640
    internal var videoHeight = 640
    internal var frameRate = 30

    /** 状态 */
    var status: RecordStatus = RecordStatus.None
        set(value) {
            // Logs each transition as old -> new before the value is stored.
            logd("RecorderProcess", "status: ${field.name} -> ${value.name}")
            field = value
        }

    /**
     * Cancelled and set to null by killTimer, which onFragmentPaused calls.
     */
    var timer: Timer? = null
    /**
     * Holds the dialog last shown by showProgressDialog so that dismissProgressDialog can close
     * it.
     */
    internal var progressDialog: ProgressDialog? = null

    /**
     * Read from Pref on every access and never cached here.
     */
    internal val recorderPreferences: RecorderPreferences
        get() = Pref.recorderPreferences

    /**  是否使能Camera*/
    internal var mCameraEnabled: Boolean
        get() = Pref.recorderCameraEnabled
        set(value) {
            // Stored in Pref, so the choice carries over to later RecordManager instances.
            Pref.recorderCameraEnabled = value
        }
    /**
     * Stays null until initCameraRecorder creates an empty stack.
     */
    internal var mRecordFragmentsTimestamps: Stack<RecordFragmentTimestamps>? = null
    internal var mTotalProcessFrameTime: Long = 0
    /** 帧记录器 */
    internal var mFrameRecorder: FFmpegFrameRecorder? = null
    /** 预览视频视图  */
    var previewVideoView: PlayerView? = null
    /** 双排演预览视频视图 */
    var duetPreviewVideoView: PlayerView? = null

    /** 歌词分段视图 */
    internal var lyricsPartsRV: LyricsPartsRecyclerView? = null


    /**
     * Constructing a manager replaces any earlier activeInstance; release clears it only for the
     * matching fragment.
     */
    init {
        RecordManager.activeInstance = this
        this.recorderFragment = recorderFragment
    }

    internal val isDuetLayoutInPnPMode: Boolean
        get() = Pref.isVideoRecorderInPnPMode

    /** 录屏管理机初始化 */
    fun init() {
        logd(LOG_TAG, "RecordManager: init")
        // 加载状态空
        CompatStatusManager.loadStatusNone()

        // The headphone check is skipped when the fragment has no context.
        recorderFragment?.context?.let { HeadPhoneManager.checkHeadphoneStatus(it) }
        // Resets the shared output info so no values from a previous recording leak into this one.
        RecordingOutputInfo.clearInstance()
        mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT
        previewVideoView = recorderFragment?.previewVideoView

        // 收集相机
        acquireCamera()
        // 初始化相机记录
        initCameraRecorder()
        // 初始画面
        initUI()
        // 加载状态加载
        CompatStatusManager.loadStatusLoading()
        // Clears any back-press confirmation left pending from before init.
        isTwice = false
    }

    /**
     *  初始化相机记录
     */
    internal fun initCameraRecorder() {
        logd(LOG_TAG, "RecordManager: initCameraRecorder")

        // 首选摄像头预览大小：640*640
        mPreviewWidth = PREFERRED_WIDTH
        mPreviewHeight = PREFERRED_HEIGHT
        videoWidth = PREFERRED_WIDTH
        videoHeight = PREFERRED_HEIGHT

        // 设置图像大小
        setPreviewSize(PREFERRED_WIDTH, PREFERRED_HEIGHT)
        // 配置相机
        configureCamera()
        // The camera is configured once before the surface exists, and again with the texture view
        // once the surface is available, and only then does preview start on that texture.
        recorderFragment?.cameraPreviewView?.apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    logd(LOG_TAG, "RecordManager: CameraRecorder onSurfaceTextureAvailable")
                    configureTextureView()
                    configureCamera()
                    startVideoPreview(texture)
                }

                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                }

                // Returning true lets the TextureView release the SurfaceTexture itself, so
                // nothing must render into it afterwards.
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    return true
                }

                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {

                }
            }
        }


        // Also configures the view right away, without waiting for the surface callback.
        configureTextureView()
        // Bounded queues: at most 5 frames waiting to be recorded and 2 recycled frames.
        // Recreating them on each call discards frames from any earlier session.
        mFrameToRecordQueue = LinkedBlockingQueue(5)
        mRecycledFrameQueue = LinkedBlockingQueue(2)
        mRecordFragmentsTimestamps = Stack()
    }

    /**
     * Each init step runs in a fixed order, starting with the duet video view and ending with the
     * preview UI.
     */
    private fun initUI() {
        logd(LOG_TAG, "RecordManager: initUI")
        initDuetVideoView()
        prepareDuetUI()
        initPopupsUI()
        initStartUI()
        initRecordingUI()
        initPausedUI()
        initPreviewUI()
    }


    /**
     *  准备录操控
     */
    fun prepareUiForCurrentStatus() {
        // No action bar or content UI is built while status is None. Exceptions are printed and
        // swallowed, so a failure in one step leaves the UI partly built.
        if (status == RecordStatus.None) {
            return
        }
        try {
            initActionBarUI()
            initContentsUI()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *  录屏暂停
     */
    fun onFragmentPaused() {
        // Undoes what onFragmentResumed set up, then pauses the recording process, stops the timer
        // and releases the video preview.
        removeTelephonyListener()
        setSustainedPerformanceMode(false)
        disableScreenOn()
        CompatStatusManager.pauseRecorderProcess()
        killTimer()
        releaseVideoPreview()
    }

    /**
     *  录屏恢复
     */
    fun onFragmentResumed() {
        // Expects recorderFragment to be set. It does nothing when the fragment is not in the
        // resumed state.
        if (!recorderFragment!!.isResumed) {
            logd(LOG_TAG, "RecordManager: onFragmentResumed failed")
            return
        }
        logd(LOG_TAG, "RecordManager: onFragmentResumed")
        setSustainedPerformanceMode(true)
        enableScreenOn()
        try {
            // A failed restore is only printed, so the screen-on lock and the call listener are
            // still set up.
            CompatStatusManager.restoreRecorderProcess()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        initTelephonyListener()
    }

    /**
     *  分离碎片
     */
    fun onFragmentDetached() {
        logd(LOG_TAG, "RecordManager: onFragmentDetached")
        // Drops the view references so the manager no longer holds on to the fragment's views once
        // it is detached.
        dismissProgressDialog()
        previewVideoView = null
        duetPreviewVideoView = null
        lyricsPartsRV = null
        CompatStatusManager.releaseRecorderProcess()
    }

    /**
     * On API 26 and above the listener is registered only when phone access permission is granted;
     * on older versions it is always registered.
     */
    private fun initTelephonyListener() {
        recorderFragment?.activity?.also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (PermissionsHelper.hasPhoneAccessPermission()) {
                    it.getSystemService(Context.TELEPHONY_SERVICE)?.let {
                        ((it as TelephonyManager)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                    }
                }
            } else it.getSystemService(Context.TELEPHONY_SERVICE)?.let {
                ((it as TelephonyManager)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }

        }
    }

    /**
     * Follows the same permission rule as registration before passing LISTEN_NONE.
     */
    private fun removeTelephonyListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionsHelper.hasPhoneAccessPermission()) {
                (recorderFragment?.activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        } else {
            (recorderFragment?.activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }


    /**
     * @return is event handled
     */
    fun onBackButtonClicked(): Boolean {
        // False tells the caller that the back press was not handled.
        if(recorderFragment == null)
            return false

        // For example, the first press while confirmation is needed shows the warning and returns
        // true. A second press within CONFIRM_DELAY skips this branch and returns the result of
        // actionBack.
        return if (!isTwice && CompatStatusManager.needConformationOnBack()) {
            isTwice = true
            alert(R.string.recording_lost_warning)
            runDelayed(Constants.CONFIRM_DELAY) { isTwice = false }
            true
        } else
            CompatStatusManager.actionBack()
    }

    /**
     * Saves the temporary output values, stores their sync value as the new default, then opens
     * the details screen.
     */
    fun openRecordReviewFragment() {
        dismissProgressDialog()
        val info = RecordingOutputInfo.getInstance().apply {
            saveTemporaryValues()
        }
        Pref.recordSyncDefault = info.sync

        recorderFragment?.rvInfo?.activity?.gotoFragment(RecordDetailsFragment())
    }

    /**
     *  显示进度对话框
     */
    internal fun showProgressDialog(@StringRes stringRes: Int) {
        // Uses the context of the active instance's fragment, not this manager's fragment, and
        // shows nothing when there is none.
        val context = activeInstance?.recorderFragment?.context ?: return
        ProgressDialog(context, R.style.ProgressDialogTheme).apply {
            setMessage(context.getString(stringRes))
            // Because the dialog cannot be cancelled, only dismissProgressDialog closes it.
            setCancelable(false)
            progressDialog = this
            show()
        }
    }

    /**
     *  解雇进度对话框
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * The runtime check limits the call to API 24 and above, and any exception from the window
     * call is printed and ignored.
     */
    @TargetApi(24)
    private fun setSustainedPerformanceMode(isSustained: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                App.activity.window.setSustainedPerformanceMode(isSustained)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /** 录屏管理机关*/
    fun closeRecorder() {
        // Runs the status manager's back action before forcing the activity's back press.
        CompatStatusManager.actionBack()
        App.activity.forceBackPressed()
    }

    /**
     * kill timer
     */
    internal fun killTimer() {
        timer?.cancel()
        timer = null
    }

    @SuppressLint("WakelockTimeout")
    private fun enableScreenOn() {
        // The lock is acquired with no timeout and stays held until disableScreenOn runs on pause.
        if (wakeLock == null) {
            wakeLock = prepareWakeLock()
            wakeLock?.acquire()
        }
    }

    private fun disableScreenOn() {
        wakeLock?.apply {
            release()
            wakeLock = null
        }
    }


    /**
     * Copies the duet part selected in the parts list into the output info and the lyrics view. It
     * does nothing when the list is not set.
     */
    internal fun onBottomPanelHidden() {
        lyricsPartsRV?.let { partsRV ->
            RecordingOutputInfo.getInstance().selectedDuetPart = partsRV.selectedItem
            activeInstance?.recorderFragment?.lyricsView?.selectPart(partsRV.selectedItem)
        }
    }


    /**
     * Places the guideline right away if the container is already measured; otherwise the same
     * calculation is deferred to the next layout. For example, with a padding of 16 px, a
     * container top of 100 gives 84, a top of 10 stays 10, and a negative top is clamped to 0.
     */
    fun refreshLyricsGuideline() {
        val container = recorderFragment?.recorder_camera_container ?: return
        if (container.measuredWidth > 0 && container.measuredHeight > 0) {
            recorderFragment?.let { fragment ->
                fragment.lyricsGuideline?.let { lyricsGuideline ->
                    val params = lyricsGuideline.layoutParams as ConstraintLayout.LayoutParams
                    val lyricsPadding = lyricsGuideline.context.resources.getDimensionPixelOffset(R.dimen.recorder_camera_lyrics_padding)
                    val topValue = Math.max(fragment.recorder_camera_container?.top ?: 0, 0)
                    val lyricsOffset = if (topValue >= lyricsPadding) (topValue - lyricsPadding) else topValue
                    logd("lyricsGuideline", "topValue $topValue top ${fragment.recorder_camera_container?.top} lyricsOffset $lyricsOffset")
                    params.guideBegin = lyricsOffset
                    lyricsGuideline.layoutParams = params
                }
            }
        } else {
            // Each unmeasured call adds a new listener, and each listener removes itself once the
            // container has a size.
            container.viewTreeObserver.addOnGlobalLayoutListener(RecordManagerLyricsGuidelineListener(container, this))
        }
    }

    /**
     * The activeInstance reference is cleared only when it belongs to the given fragment, so
     * releasing an old manager leaves a newer one registered.
     */
    fun release(recorderFragment: RecorderFragment) {
        val isActive = recorderFragment == activeInstance?.recorderFragment
        logd(LOG_TAG, "RecordManager: release isActive $isActive")
        if (isActive)
            RecordManager.activeInstance = null

        this.recorderFragment = null
    }

    /**
     *  切换黑暗相机
     */
    fun toggleDarkCamera() {
        // Reapplies the camera configuration, which reads the current preferences.
        configureCamera()
    }
}
