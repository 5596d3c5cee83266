/*
 * Extension functions on RecordManager that open, configure, preview, release and swap the legacy
 * android.hardware.Camera for the recorder screen. initCamera and enableCamera acquire the camera
 * and, only when the preview view already has a surface texture, configure it and start a buffered
 * preview whose frames go to onVideoFrameReceived. They then start the video recorder in a
 * ProgressDialogTask unless the status is Preview or Uploading. disableCamera and switchCamera
 * stop the preview, release the camera and stop thread recording; switchCamera then flips
 * mCameraId and rebuilds through initCameraRecorder and enableCamera. configureCamera must run
 * after acquireCamera and before startVideoPreview, because the preview buffer is sized from the
 * parameters it applies.
 */
package com.ss.scenes.recorder

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import com.mcxiaoke.koi.ext.timestamp
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.Pref
import com.ss.common.extensions.alert
import com.ss.scenes.recorder.manager.CameraHelper
import com.ss.scenes.recorder.task.ProgressDialogTask
import com.ss.scenes.recorder.view.MiscUtils
import java.io.IOException

/**
 * For the front camera this mirrors the view horizontally: scale x by -1, then shift by the width,
 * so x' = width - x. With a width of 1080, x 0 maps to 1080 and 1080 maps to 0. A given
 * specificWidth replaces the view's current width as the shift. For the back camera the matrix
 * stays null, which resets the view to the identity transform.
 */
fun RecordManager.configureTextureView(specificWidth: Float? = null) {
    val textureView = recorderFragment?.cameraPreviewView ?: return

    var matrix: Matrix? = null

    if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        logd("configureTextureView", "flip matrix")

        matrix = Matrix()
        matrix.setScale(-1.0f, 1.0f)
        matrix.postTranslate(specificWidth ?: textureView.width.toFloat(), 0.0f)
    } else {
        logd("configureTextureView", "empty matrix")
    }


    textureView.setTransform(matrix)
}

/**
 * Returns without a change if the camera is disabled or absent, or its parameters can't be read.
 * Any exception is printed and swallowed, and nothing reaches the camera before the parameters are
 * set near the end.
 */
internal fun RecordManager.configureCamera() {
    try {
        logd(RecordManager.LOG_TAG, "RecordManager: configureCamera mCameraEnabled $mCameraEnabled mCamera $mCamera")
        if (!mCameraEnabled) return
        val camera = mCamera ?: return

        val parameters: Camera.Parameters? = try {
            camera.parameters
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (parameters == null) return

        val rotation = recorderFragment?.activity?.windowManager!!.defaultDisplay
                .rotation

        // 640x640 is only the target passed to getOptimalSize; both fields are then replaced by
        // the size it picks.
        mPreviewWidth = 640
        mPreviewHeight = 640
        // Maps display rotation to preview orientation: portrait ROTATION_0 gives 90 and landscape
        // ROTATION_90 gives 0. Any unlisted value falls back to 180.
        val degrees = when (rotation) {
            Surface.ROTATION_0 -> 90
            Surface.ROTATION_90 -> 0
            Surface.ROTATION_180 -> 270
            Surface.ROTATION_270 -> 180
            else -> 180
        }

        val previewSizes: List<Camera.Size> = parameters.supportedPreviewSizes
        for (ps in previewSizes) {
            logd("previewSizes", "w ${ps.width} h ${ps.height}")
        }
        val ps = CameraHelper.getOptimalSize(
                previewSizes,
                mPreviewWidth,
                mPreviewHeight)!!
        if (mPreviewWidth != ps.width) {
            mPreviewWidth = ps.width
        }
        if (mPreviewHeight != ps.height) {
            mPreviewHeight = ps.height
        }

        // The view learns the chosen size before the camera does. requestLayout is posted to the
        // UI thread so the view re-measures with it.
        setPreviewSize(mPreviewWidth, mPreviewHeight)

        runOnUiThread {
            recorderFragment?.cameraPreviewView?.requestLayout()
        }

        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight)

        val pictureSizes = parameters.supportedPictureSizes

        // The picture size chosen here becomes videoWidth and videoHeight. With the adjustment
        // pref on, the target is a fixed 1920x1080; otherwise the current video size is the
        // target.
        val picSize: Camera.Size = if (Pref.isVideoRecorderWithCameraSizeAdjustment) {
            CameraHelper.getOptimalSize(
                pictureSizes,
                1920,
                1080)!!
        } else {
            CameraHelper.getOptimalSize(
                pictureSizes,
                videoWidth,
                videoHeight)!!
        }

        // Fields change and a relayout is posted only when the chosen size differs from the
        // current video size.
        if (videoWidth != picSize.width || videoHeight != picSize.height) {
            videoWidth = picSize.width
            videoHeight = picSize.height

            runOnUiThread {
                recorderFragment?.cameraPreviewView?.requestLayout()
            }
        }

        parameters.setPictureSize(videoWidth, videoHeight)

        val fpsRanges: MutableList<IntArray> = parameters.supportedPreviewFpsRange
        // Target is 10 * 3 * 1000 = 30000, which is 30 fps in the API's fps-times-1000 units.
        // frameRate keeps the chosen upper bound in frames per second.
        val fpsRange: IntArray = CameraHelper.getOptimalFpsRange(
                fpsRanges,
                10 * 3 * 1000,
                Pref.isVideoRecorderWithFPSAdjustment
        )
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1])
        // Integer division drops any fraction: a range top of 15000 gives 15.
        frameRate = fpsRange[1] / 1000
        logd(
                "CAMERA_STUFF",
                "supportedPreviewFps ${fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]} ${fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]}"
        )

        // Both locks are cleared so white balance and exposure keep adjusting automatically. Each
        // is touched only where the camera reports support.
        if (parameters.isAutoWhiteBalanceLockSupported) {
            parameters.autoWhiteBalanceLock = false
        }

        if (parameters.isAutoExposureLockSupported) {
            parameters.autoExposureLock = false
        }


        camera.parameters = parameters


        camera.setDisplayOrientation(degrees)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Returns if the camera is disabled or absent. It reads back the applied parameters to size a
 * single preview buffer.
 */
internal fun RecordManager.startVideoPreview(surfaceTexture: SurfaceTexture) {

    logd(RecordManager.LOG_TAG, "RecordManager: startVideoPreview surfaceTexture $surfaceTexture mCameraEnabled $mCameraEnabled mCamera $mCamera")

    if (!mCameraEnabled) return

    val camera = mCamera ?: return


    val parameters = camera.parameters

    val previewFormat = parameters.previewFormat
    // For example, a 640x480 preview in NV21 (12 bits per pixel, so 1.5 bytes) needs 640*480*1.5 =
    // 460800 bytes.
    val bufSize = parameters.previewSize.height * parameters.previewSize.width * (ImageFormat.getBitsPerPixel(previewFormat) / 8.0f)
    val buffer = ByteArray(bufSize.toInt())
    // With setPreviewCallbackWithBuffer, a frame is delivered only into a queued buffer; one
    // buffer is queued here.
    camera.addCallbackBuffer(buffer)
    camera.setPreviewCallbackWithBuffer(object : Camera.PreviewCallback {

        private var lastPreviewFrameTime: Long = 0
        override fun onPreviewFrame(data: ByteArray, camera: Camera) {
            lastPreviewFrameTime = timestamp()
            onVideoFrameReceived(data, camera)
        }
    })

    // A failed setPreviewTexture alerts the user on the UI thread, but startPreview is still
    // attempted; its errors are only printed.
    try {
        camera.setPreviewTexture(surfaceTexture)
    } catch (e: IOException) {
        loge(RecordManager.LOG_TAG, "Failed to setPreviewTexture for camera")
        e.printStackTrace()
        runOnUiThread {
            alert("Failed to display a preview for camera")
        }
    }

    try {
        camera.startPreview()
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

/**
 * Opens the camera for mCameraId. On failure the alert appears only if mCamera is still null, so a
 * previously held camera object suppresses it.
 */
fun RecordManager.acquireCamera() {
    logd(RecordManager.LOG_TAG, "acquireCamera")
    try {
        mCamera = Camera.open(mCameraId)
    } catch (e: Exception) {
        loge(RecordManager.LOG_TAG, "Failed to open camera")
        if (mCamera == null) {
            alert("Failed to acquire camera")
        }
        e.printStackTrace()
    }
}

/**
 * Nulling mCamera makes the later null checks in this file skip camera work until acquireCamera
 * runs again.
 */
internal fun RecordManager.releaseCamera() {
    logd("FFMPEG-ACTION", "releaseCamera")
    mCamera?.release()
    mCamera = null
}

internal fun RecordManager.stopVideoPreview() {
    logd("FFMPEG-ACTION", "stopVideoPreview")
    // The preview is stopped before the buffered callback is detached.
    mCamera?.stopPreview()
    mCamera?.setPreviewCallbackWithBuffer(null)
}

/**
 * In portrait the width and height are swapped before they reach the view: a 640x480 preview is
 * passed as 480, 640.
 */
internal fun RecordManager.setPreviewSize(width: Int, height: Int) {
    val context = recorderFragment?.context ?: return

    val orientation = MiscUtils.isOrientationLandscape(context)

    if (!orientation) {
        recorderFragment?.cameraPreviewView?.setPreviewSize(height, width)
    } else {
        recorderFragment?.cameraPreviewView?.setPreviewSize(width, height)
    }
}

/**
 * Returns early if the camera is disabled or there is no fragment. Otherwise it shows the preview
 * UI, then acquires, configures and previews the camera.
 */
internal fun RecordManager.initCamera() {
    if (!mCameraEnabled) return
    if (recorderFragment == null) return

    refreshCameraPreviewUiVisibility(true)

    acquireCamera()
    val surfaceTexture = recorderFragment?.cameraPreviewView?.surfaceTexture

    if (surfaceTexture != null) {
        configureCamera()
        startVideoPreview(surfaceTexture)
    }

    object : ProgressDialogTask<Unit, Unit, Unit>(R.string.initiating) {
        override fun doInBackground(vararg params: Unit?) {
            // The recorder is skipped when status is Preview or Uploading or a frame recorder
            // already exists. Otherwise it is created and started, and then thread recording
            // begins.
            if (this@initCamera.status ==
                com.ss.scenes.recorder.base.RecordStatus.Preview || this@initCamera.status ==
                com.ss.scenes.recorder.base.RecordStatus.Uploading || mFrameRecorder != null
            ) {
            } else {
                initVideoRecorder()
                startVideoRecorder()
                startVideoThreadRecording()
            }
        }
    }.execute()
}

internal fun RecordManager.enableCamera() {
    if (!mCameraEnabled) return

    refreshCameraPreviewUiVisibility(true)

    acquireCamera()
    val surfaceTexture = recorderFragment?.cameraPreviewView?.surfaceTexture

    if (surfaceTexture != null) {
        configureCamera()
        startVideoPreview(surfaceTexture)
    }

    object : ProgressDialogTask<Unit, Unit, Unit>(R.string.initiating) {
        override fun doInBackground(vararg params: Unit?) {
            // Unlike initCamera, an existing mFrameRecorder does not skip this branch: the
            // recorder is created only when null, but thread recording always starts here.
            if (this@enableCamera.status ==
                com.ss.scenes.recorder.base.RecordStatus.Preview || this@enableCamera.status ==
                com.ss.scenes.recorder.base.RecordStatus.Uploading
            ) {
            } else {
                if (mFrameRecorder == null) {
                    initVideoRecorder()
                    startVideoRecorder()
                }


                startVideoThreadRecording()
            }
        }
    }.execute()
}

/**
 * Teardown runs in the task: preview stops before the camera is released, then thread recording
 * stops. The preview UI is hidden only after that, in onPostExecute.
 */
internal fun RecordManager.disableCamera() {

    object : ProgressDialogTask<Unit, Unit, Unit>(R.string.please_wait) {
        override fun doInBackground(vararg params: Unit?) {

            stopVideoPreview()
            releaseCamera()
            stopVideoThreadRecording()

        }

        override fun onPostExecute(result: Unit) {
            super.onPostExecute(result)

            refreshCameraPreviewUiVisibility(false)
        }
    }.execute()

}

/**
 * Tears down like disableCamera, then toggles the id: front becomes back, and any other id becomes
 * front. Afterwards initCameraRecorder and enableCamera reacquire the camera with the new id.
 */
fun RecordManager.switchCamera() {


    object : ProgressDialogTask<Unit, Unit, Unit>(R.string.please_wait) {
        override fun doInBackground(vararg params: Unit?) {
            stopVideoPreview()
            releaseCamera()
            stopVideoThreadRecording()
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK
                logd("CameraChange", "front camera -> back camera")
            } else {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT
                logd("CameraChange", "back camera -> front camera")
            }
        }

        override fun onPostExecute(result: Unit) {
            super.onPostExecute(result)
            initCameraRecorder()

            enableCamera()
        }
    }.execute()
}
