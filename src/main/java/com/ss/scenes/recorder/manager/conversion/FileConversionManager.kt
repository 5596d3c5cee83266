/*
 * Converts the recorded audio to mp3, then packs it into an mp4, with the recorded video when one
 * is used, and stores that mp4's path on RecordingOutputInfo. prepareFilesToUpload builds an
 * Observable that runs the converter and then startMerging on an io thread, and emits one
 * FileConversionResult on the main thread. The isReady and isSuccessful flags mirror the last
 * emitted result. Callers share instance, which newInstance or release cancel before replacing it.
 */
package com.ss.scenes.recorder.manager.conversion

import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.RecordingOutputInfo
import com.ss.scenes.recorder.manager.merge.NewFFmpegRecordingMerger
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FileConversionManager private constructor() {

    companion object {
        val LOG_TAG: String = "FileConversionManager"

        /**
         * Only newInstance replaces this, so code holding an older reference keeps the cancelled
         * object.
         */
        var instance: FileConversionManager = FileConversionManager()
            private set

        fun newInstance(): FileConversionManager {
            // Cancelling first keeps the old conversion from emitting after the swap.
            instance.cancel()
            instance = FileConversionManager()
            return instance
        }

        fun release() = newInstance()
    }

    private val audioExtension = ".mp3"
    private val targetExt = ".mp4"
    private var startTime = 0L
    private lateinit var tempAudioFilePath: String
    private var audioConverter: AudioFileConverter? = null
    private var isCanceled = false
    var isReady = false
        private set
    var isSuccessful = false
        private set

    fun prepareFilesToUpload(): Observable<FileConversionResult> {
        logd(LOG_TAG, "Start audio conversion")
        startTime = System.currentTimeMillis()
        isCanceled = false

        // Both paths are appended to the full audio path, e.g. /x/rec gives /x/rec.mp4 here and
        // /x/rec.mp3 below, so neither overwrites the source file.
        RecordingOutputInfo.getInstance().mergedFilePath = RecordingOutputInfo.getInstance().audioFile.absolutePath + targetExt
        val audioFile = RecordingOutputInfo.getInstance().audioFile
        tempAudioFilePath = audioFile.absolutePath + audioExtension
        // The body runs only on subscription, once per subscriber, and reports through onNext
        // without ever calling onCompleted.
        return Observable.create<FileConversionResult> { subscriber ->
            audioConverter = NewFFmpegAudioConversionManager()
            audioConverter?.convertFile(audioFile, tempAudioFilePath) { isSuccess ->
                audioConverter = null
                // After cancel the result is dropped, so the subscriber receives nothing and
                // isReady keeps its old value.
                if (isCanceled) return@convertFile
                if (isSuccess) {
                    // isReady stays false while merging and becomes true only when a result or an
                    // error is emitted.
                    isReady = false
                    isSuccessful = false
                    startMerging(targetExt) { success, message ->
                        if (isCanceled) return@startMerging
                        isSuccessful = success
                        isReady = true
                        subscriber.onNext(FileConversionResult(success, message))
                    }
                } else {
                    loge(LOG_TAG, "Failed to convert audio!")
                    isReady = true
                    subscriber.onNext(FileConversionResult(false, "Failed to convert audio!"))
                }
            }
        }.doOnError { isReady = true }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private fun startMerging(targetExt: String, callback: (isSuccess: Boolean, message: String) -> Unit) {
        logd(LOG_TAG, "Start files merging")
        startTime = System.currentTimeMillis()
        val mergedFilePath = RecordingOutputInfo.getInstance().audioFile.absolutePath + targetExt
        RecordingOutputInfo.getInstance().mergedFilePath = mergedFilePath

        val recordManager = RecordManager.activeInstance
        val videoFile = RecordingOutputInfo.getInstance().videoFile
        logd(LOG_TAG, "merge with video videoFile ${videoFile?.absolutePath} tempAudioFilePath ${tempAudioFilePath} mergedFilePath $mergedFilePath")
        // Audio-only output is used when there is no video file, no active RecordManager or the
        // camera is off; otherwise both streams are copied without re-encoding, and -y overwrites
        // any existing output.
        val inputFFMPEGCommand = if (videoFile == null || recordManager == null || !recordManager.mCameraEnabled) {
            arrayOf(
                "-i", tempAudioFilePath,
                "-y", "-acodec", "copy", mergedFilePath
            )
        } else {
            arrayOf(
                "-i", videoFile.absolutePath,
                "-i", tempAudioFilePath,
                "-y", "-acodec", "copy", "-vcodec", "copy", mergedFilePath
            )
        }

        // Merging runs whether or not a recorder screen is attached, so the callback is always
        // called and a result is emitted.
        NewFFmpegRecordingMerger().mergeFiles(inputFFMPEGCommand) { isSucceed ->
            if (isSucceed) {
                logd(LOG_TAG, "merging ${System.currentTimeMillis() - startTime}")
                logd(LOG_TAG, "Finish files merging")
                callback.invoke(true, "")
            } else {
                callback.invoke(false, "Failed to create video file!")
            }
        }
    }


    /**
     * Only the audio conversion is stopped; a merge already running goes on, but the isCanceled
     * checks drop its result.
     */
    fun cancel() {
        isCanceled = true
        audioConverter?.cancel()
        audioConverter = null
    }

    /**
     * message is empty on success and holds a readable error otherwise.
     */
    data class FileConversionResult(val isSuccess: Boolean, val message: String)
}
