/*
 * Helpers for the legacy android.hardware.Camera pipeline. They pick a size and a preview fps
 * range from the lists a camera reports, build the output path for a photo or video under
 * RecordConstants.basePath, and turn the display rotation plus the sensor orientation into
 * rotation degrees. The object keeps no state of its own, so each call depends only on its
 * arguments and what it reads from the system at call time.
 */
package com.ss.scenes.recorder.manager

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.os.Environment
import android.view.Surface
import android.view.WindowManager
import com.mcxiaoke.koi.log.logd
import com.ss.scenes.recorder.base.RecordConstants
import java.io.File
import kotlin.math.abs

object CameraHelper {

    private const val TAG = "CameraHelper"

    /**
     * getOutputMediaFile accepts these type codes, and any other value makes it return null.
     */
    val MEDIA_TYPE_IMAGE = 1
    val MEDIA_TYPE_VIDEO = 2

    /**
     * Width is compared with w and height with h. Example: for 1280x720 with sizes 1920x1080,
     * 1280x960 and 640x480, both larger sizes cover the request, and 1280x960 wins because it has
     * the smallest surplus area (307200). A null list gives null, and so does an empty list. On
     * ties, sortedBy is stable, so the earlier size in the list is kept.
     */
    fun getOptimalSize(sizes: List<Camera.Size>?, w: Int, h: Int, acceptWorse: Boolean = false): Camera.Size? {
        sizes ?: return null
        if (acceptWorse) {
            return sizes
                .sortedBy { abs(it.width * it.height - h * w) }
                .firstOrNull()
        }
        // Try to find the smallest size that covers the requested one
        return sizes
            .filter { it.height >= h && it.width >= w }
            .sortedBy { it.width * it.height - h * w }
            .firstOrNull()
                ?: // No size covers the requested one, take the closest area
                sizes.sortedBy { abs(it.width * it.height - h * w) }
                    .firstOrNull()
    }

    /**
     * Ranges are [min, max] pairs, and defaultFrameRate must use the same units. Example for
     * target 30000 with ranges [15000,30000], [30000,30000] and [7500,30000]: the fixed mode picks
     * [30000,30000]. The variable mode takes the highest minimum among ranges that are not fixed,
     * which is [15000,30000]. The fallback run block never returns null for a non-empty list. So
     * ranges.last() is reached only for an empty list, where it throws NoSuchElementException.
     */
    fun getOptimalFpsRange(ranges: List<IntArray>, defaultFrameRate: Int, searchForRange: Boolean): IntArray {
        return if (!searchForRange) {
            // Fixed range at the requested rate, else the narrowest one ending there
            ranges.firstOrNull { it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] == defaultFrameRate &&
                it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == defaultFrameRate } ?:
            ranges.filter { it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == defaultFrameRate }
                .sortedBy { it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] }
                .lastOrNull()

        } else {
            // Variable range ending at the requested rate, else the fixed one
            ranges.filter { it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == defaultFrameRate &&
                it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] != defaultFrameRate }
                .sortedBy { it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] }
                .lastOrNull() ?:
            ranges.firstOrNull { it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] == defaultFrameRate &&
                it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == defaultFrameRate }
        } ?:
        run {
            // Closest maximum rate, narrowest range with that maximum
            ranges.sortedBy { abs(it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - defaultFrameRate) }
                .firstOrNull()
                ?.run {
                    // Here `this` is the range whose maximum is closest to the target, and `it` is
                    // each candidate.
                    ranges.filter { it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == this[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] }
                        .sortedBy { it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] }
                        .lastOrNull()
                }
        }
                ?: ranges.last()
    }

    /** Create a File for saving an image or video  */
    fun getOutputMediaFile(fileName: String, type: Int): File? {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        val state = Environment.getExternalStorageState()
        if (state.equals(Environment.MEDIA_MOUNTED, ignoreCase = true)) {
            // ok
        } else {
            return null
        }

        // Returns null when storage is not mounted or the directory cannot be created.
        val mediaStorageDir = File(RecordConstants.basePath.toString())

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                logd(TAG, "failed to create directory")
                return null
            }
        }

        // Create a media file name
        val mediaFile: File
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = File(mediaStorageDir.path + File.separator +
                    "$fileName.jpg")
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = File(mediaStorageDir.path + File.separator +
                    "$fileName.mp4")
        } else {
            return null
        }

        // Only the path is built, and no file is created here.
        return mediaFile
    }

    /**
     * Gives the degrees for the preview display of cameraId. A front camera's result is mirrored
     * back. Example: a front sensor at 270 with the display at 90 gives (270+90)%360 = 0, then
     * (360-0)%360 = 0. A back sensor at 90 with the display at 0 gives 90. Any other rotation
     * value counts as 0.
     */
    fun getCameraDisplayOrientation(
        context: Context, cameraId: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        return result
    }

    /**
     * Same inputs as getCameraDisplayOrientation, but the signs are swapped and there is no mirror
     * step. Example: a back sensor at 90 with the display at 90 gives 180, and a front sensor at
     * 270 with the display at 90 gives 180.
     */
    fun getOrientationHint(activity: Activity, cameraId: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = activity.windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation - degrees + 360) % 360
        } else {  // back-facing
            result = (info.orientation + degrees) % 360
        }
        return result
    }
}
