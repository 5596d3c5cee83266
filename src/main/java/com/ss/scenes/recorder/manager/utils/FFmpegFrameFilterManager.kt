/*
 * Builds and starts an FFmpegFrameFilter that turns the active RecordManager's NV21 preview frames
 * into upright frames. In portrait and landscape it also crops them to a square. It reads the
 * preview size and camera id from RecordManager.activeInstance, asks android.hardware.Camera for
 * the sensor orientation and facing, and gets the display rotation through the recorder fragment's
 * context. The display rotation decides which of transpose, hflip, vflip and crop enter a
 * comma-joined filter chain. The filter is started before it is returned, so callers receive
 * either a started filter or null. A camera-info failure or running out of memory also shows an
 * alert on the UI thread.
 */
package com.ss.scenes.recorder.manager.utils

import android.content.Context
import android.text.TextUtils
import android.view.Surface
import android.view.WindowManager
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.extensions.alert
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.base.RecordStatus
import com.ss.scenes.recorder.manager.CompatStatusManager
import org.bytedeco.javacv.FFmpegFrameFilter
import org.bytedeco.javacv.FrameFilter

object FFmpegFrameFilterManager {
    private val LOG_TAG = FFmpegFrameFilterManager::class.java.simpleName
    /**
     * Builds a frame filter for NV21 camera frames that rotates, flips and crops them
     * according to the display rotation and the camera orientation.
     */
    fun prepareFrameFiler(): FFmpegFrameFilter? {
        logd(LOG_TAG + "Order", "start")
        // This returns null when there is no active instance, the camera info can't be
        // read, or the filter fails to start.
        val instance = RecordManager.activeInstance
        if (instance == null) {
            logd(LOG_TAG + "Order", "context not available")
            return null
        }
        val previewWidth = instance.mPreviewWidth
        val previewHeight = instance.mPreviewHeight
        logd("VideoRecordThread", "previewWidth $previewWidth previewHeight $previewHeight")
        val videoWidth = instance.videoWidth
        val videoHeight = instance.videoHeight
        logd("VideoRecordThread", "videoWidth $videoWidth videoHeight $videoHeight")

         val commands = mutableListOf<String>()
         val cameraInfo = android.hardware.Camera.CameraInfo()

         try {
             // The camera id must be valid. A RuntimeException here aborts the build with an alert
             // posted on the UI thread.
             android.hardware.Camera.getCameraInfo(instance.mCameraId, cameraInfo)
         } catch (e: RuntimeException) {
             runOnUiThread { alert("Can't access camera") }
             e.printStackTrace()
             return null
         }

         val cameraFacing = cameraInfo.facing

         var transpose: String? = null
         var flipH: String? = null
         var flipV: String? = null
         var crop: String? = null
         var scale: String? = null
         // When mirroring is on, hflip enters the chain for every display rotation.
         if (NEED_MIRRORING) {
             flipH = "hflip"
         }
         // This is null when the fragment or its context is missing. In that case no branch of the
         // when below matches, and only the mirroring flip can reach the chain.
         val rotationDisplay = instance.recorderFragment?.context?.let { context ->
             (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)
                 ?.defaultDisplay?.rotation
         }

         when (rotationDisplay) {
             // Portrait mode
             Surface.ROTATION_0 -> {
                 // Only sensor orientations of 90 and 270 get a transpose. Any other value leaves
                 // the frame unrotated.
                 transpose = when (cameraInfo.orientation) {
                     90 -> "transpose=clock"
                     270 -> "transpose=cclock"
                     else -> null
                 }
                 logd("VideoRecordThread", "info.orientation ${cameraInfo.orientation}")
                 val scaleWidth: Int
                 val scaleHeight: Int
                 // The square side is the shorter preview edge, because multiplying by 640 and
                 // dividing by 640 gives back the same value.
                 if (previewHeight > previewWidth) {
                     scaleHeight = previewWidth * 640 / 640
                     scaleWidth = previewWidth
                 } else {
                     scaleHeight = previewHeight
                     scaleWidth = previewHeight * 640 / 640
                 }
                 logd("VideoRecordThread", "scaleWidth ${640} scaleHeight ${640}")
                 // The crop runs after the transpose, so x is centred on the height difference and
                 // y on the width difference. For example, a 1280x720 preview gives
                 // crop=720:720:0:280.
                 crop = "crop=%d:%d:%d:%d".format(scaleWidth, scaleHeight, (previewHeight - scaleHeight) / 2, (previewWidth - scaleWidth) / 2)
                 logd("VideoRecordThread", "ROTATION_0 previewHeight $previewHeight previewWidth $previewWidth")
                 scale = "scale=%d:%d".format(640, 640)
                 logd("VideoRecordThread", "ROTATION_0 cropWidth $scaleWidth cropHeight $scaleHeight")
             }
             // Landscape mode
             Surface.ROTATION_90, Surface.ROTATION_270 -> {
                 if (rotationDisplay == Surface.ROTATION_270) {
                     // Back camera mounted at 90 degrees or front camera mounted at 270 degrees
                     if (if (cameraInfo.orientation == 90) cameraInfo.facing == 0 else (cameraInfo.orientation == 270 && cameraInfo.facing == 1)) {
                         flipV = "vflip"
                         flipH = "hflip"
                     }
                 }
                 val cropWidth: Int
                 val cropHeight: Int
                 if (previewHeight > previewWidth) {
                     cropHeight = previewWidth * 640 / 640
                     cropWidth = previewWidth
                 } else {
                     cropHeight = previewHeight
                     cropWidth = previewHeight * 640 / 640
                 }
                 // There is no transpose here, so offsets follow the preview axes directly. For
                 // example, a 1280x720 preview gives crop=720:720:280:0.
                 crop = "crop=%d:%d:%d:%d".format(cropWidth, cropHeight, (previewWidth - cropWidth) / 2, (previewHeight - cropHeight) / 2)
                 logd("VideoRecordThread", "ROTATION_90 ROTATION_270 cropWidth $cropWidth cropHeight $cropHeight")
                 scale = "scale=%d:%d".format(640, 640)
             }
             // Reverse Portrait mode
             Surface.ROTATION_180 -> logd("VideoRecordThread", "ROTATION_180")
         }

         // The order of these additions is the order FFmpeg applies the filters. The transpose
         // must come before the crop so that the crop offsets computed above refer to the rotated
         // frame.
         if (transpose != null) {
             commands.add(transpose)
         }

         if (flipH != null) {
             commands.add(flipH)
         }

         if (flipV != null) {
             commands.add(flipV)
         }

         if (crop != null) {
             commands.add(crop)
         }

        logd("VideoRecordFFMPEG", "previewWidth $previewWidth previewHeight $previewHeight transpose $transpose hflip $flipH vflip $flipV crop $crop scale $scale")

        // The filter's input size is the raw preview size, before any rotation or crop.
        val frameFilter = FFmpegFrameFilter(TextUtils.join(",", commands), previewWidth, previewHeight)
        // AV_PIX_FMT_NV21
        frameFilter.setPixelFormat(24)
        // The frame rate is taken from the recorder instance.
        frameFilter.frameRate = instance.frameRate.toDouble()
        try {
            // On a start failure the method returns null. VideoRecordThread accepts a null filter
            // and then returns from run at once.
            frameFilter.start()
        } catch (e: FrameFilter.Exception) {
            loge(RecordManager.LOG_TAG, "Failed to start frame filter")
            e.printStackTrace()
            return null
        } catch (exception: OutOfMemoryError) {
            logd("SystemHelper", "FrameRecorder - no memory left")
            runOnUiThread {
                if (instance.status != RecordStatus.Paused && instance.status != RecordStatus.Preview) {
                    alert(R.string.low_memory_message)
                    CompatStatusManager.statusRecordingOutOfMemory()
                }
            }
            return null
        }

        return frameFilter
    }

    //true - mirror frames horizontally
    private const val NEED_MIRRORING = false
}
