package com.ss

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowCamera

/**
 * The host's camera (robolectric.properties): Robolectric's camera, which also keeps the buffers the app queued and
 * which camera previews now, so that the host (AppDriver.wait) delivers frames into them as a camera does.
 */
@Implements(Camera::class)
class HostCamera : ShadowCamera() {
    private val buffers = ArrayDeque<ByteArray>()
    private var due = 0.0

    @Implementation
    override fun startPreview() {
        super.startPreview()
        previewing = this
    }

    @Implementation
    override fun stopPreview() {
        super.stopPreview()
        if (previewing === this) previewing = null
    }

    @Implementation
    override fun release() {
        stopPreview()
        super.release()
    }

    /** A camera holds the queued buffers itself (Robolectric's list would keep every one ever queued). */
    @Implementation
    override fun addCallbackBuffer(buffer: ByteArray) {
        buffers.addLast(buffer)
    }

    @Implementation
    override fun setPreviewCallbackWithBuffer(callback: Camera.PreviewCallback?) {
        super.setPreviewCallbackWithBuffer(callback)
        if (callback == null) buffers.clear()
    }

    /** [ms] of preview at its frame rate: each frame is one solid NV21 image in the oldest queued buffer; none without one. */
    fun preview(ms: Long) {
        val fps = IntArray(2).also { parameters.getPreviewFpsRange(it) }[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000.0
        due += fps * ms / 1000
        while (due >= 1) {
            due -= 1
            val buffer = buffers.removeFirstOrNull() ?: continue
            val size = parameters.previewSize
            val luma = minOf(size.width * size.height, buffer.size)
            buffer.fill(96, 0, luma)
            for (i in luma until buffer.size) buffer[i] = if ((i - luma) % 2 == 0) 150.toByte() else 110.toByte()
            invokePreviewCallback(buffer)
        }
    }

    companion object {
        var previewing: HostCamera? = null

        @Resetter
        @JvmStatic
        fun reset() {
            previewing = null
            clearCameraInfo()
        }
    }
}
