/*
 * Prepares the recorder's inputs. It asks the backend for the song's init data, loads the lyrics
 * into the lyrics view, and makes sure the backing music file is in a folder under
 * RecordConstants.basePath. For a duet it also needs the partner's video. Control runs from
 * loadRecorderInfo to loadLyricsInfo and downloadFiles, which calls downloadFile for each file it
 * still needs. Each completion calls onFilesDownloaded, which hands off to CompatStatusManager on
 * the UI thread only once every needed file is present. The isMusicLoaded and isRecordLoaded flags
 * are shared by these background callbacks and gate that hand-off, and any failure closes the
 * recorder, with an alert when there is a message.
 */
package com.ss.scenes.recorder.manager

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread
import com.ss.App
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.LyricsPart
import com.ss.common.backend.api.SongResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.deleteRecursively
import com.ss.common.extensions.errorReason
import com.ss.common.extensions.renameTo
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.RecorderFragment
import com.ss.scenes.recorder.RecordingInputInfo
import com.ss.scenes.recorder.base.RecordConstants
import com.ss.scenes.recorder.manager.utils.FileDownloadUtils
import java.io.File

object StatusLoading {

    private const val TAG = "StatusLoading"

    /**
     * Set from disk checks and from download results, and read by onFilesDownloaded to decide
     * whether the file set is complete.
     */
    private var isMusicLoaded = false
    private var isRecordLoaded = false

    /**
     * Solo and duet music for the same branch get different names: branchId 42 gives
     * basePath/ss-music-42.mp3 solo and basePath/ss-duet-music-42.mp3 for a duet.
     */
    private fun getMusicFileName() =
            if (!RecordingInputInfo.getInstance().isDuet) RecordConstants.basePath + "/ss-music-" + RecordingInputInfo.getInstance().branchId + ".mp3" else
                RecordConstants.basePath + "/ss-duet-music-" + RecordingInputInfo.getInstance().branchId + ".mp3"

    private fun getDuetFileName() =
            RecordConstants.basePath + "/ss-duet-" + RecordingInputInfo.getInstance().branchId + ".mp4"

    /**
     * If the complete set for the current mode is on disk, the folder's deleteRecursively
     * extension is called with both files. Otherwise the whole folder is wiped and recreated
     * empty, so a partial set is never reused.
     */
    fun prepareFilesFolder() {
        val filesDir = File(getMusicFileName())
        val filesDuet = File(getDuetFileName())
        val f = filesDir.parentFile

        isMusicLoaded = filesDir.exists()
        isRecordLoaded = filesDuet.exists()

        if (isMusicLoaded && (!RecordingInputInfo.getInstance().isDuet || isRecordLoaded)) {
            f.deleteRecursively(filesDir, filesDuet)
        } else {
            f.deleteRecursively()
            f.mkdirs()
        }
    }

    /**
     * Checks the disk again on a background thread and puts any files found into
     * RecordingInputInfo before deciding what to download.
     */
    private fun downloadFiles() {

        runAsync {
            val fileNameMusic = getMusicFileName()
            val fileNameDuet = getDuetFileName()
            val fileMusic = File(fileNameMusic)
            val fileDuet = File(fileNameDuet)

            isMusicLoaded = fileMusic.exists()
            isRecordLoaded = fileDuet.exists()

            RecordingInputInfo.getInstance().musicFile = if (isMusicLoaded) fileMusic else null
            RecordingInputInfo.getInstance().recordFile = if (RecordingInputInfo.getInstance().isDuet && isRecordLoaded) fileDuet else null

            logd(TAG, "downloadFiles")

            // An incomplete set is treated as nothing on disk. For a duet with the music present
            // but the video missing, both flags are reset, so both files are downloaded again.
            if (!isMusicLoaded || RecordingInputInfo.getInstance().isDuet && !isRecordLoaded) {
                logd(TAG, "clear all files")
                isMusicLoaded = false
                isRecordLoaded = false
                RecordingInputInfo.getInstance().musicFile = null
                RecordingInputInfo.getInstance().recordFile = null
            }

            //check need files
            if (!isMusicLoaded) {
                logd(TAG, "download music file")
                val fileUri = RecordingInputInfo.getInstance().song.uri
                if (fileUri == null) {
                    onLoadingFailed("No song for duet - please try again later")
                    return@runAsync
                }
                // The progress bar follows the music only for solo recordings; for a duet it
                // follows the video download instead.
                downloadFile(fileNameMusic, fileUri, !RecordingInputInfo.getInstance().isDuet) { success, file, message ->
                    RecordingInputInfo.getInstance().musicFile = file
                    isMusicLoaded = success
                    if (isMusicLoaded) {
                        onFilesDownloaded()
                    } else {
                        onLoadingFailed(message)
                    }
                }
            }

            // This may run while the music download is still in progress. Each completion calls
            // onFilesDownloaded, whose flag check lets the hand-off proceed only after the last
            // needed file arrives.
            if (RecordingInputInfo.getInstance().isDuet && !isRecordLoaded) {
                logd(TAG, "download duet file")
                val fileUri: String? = RecordingInputInfo.getInstance().openDuet?.uri
                if (fileUri == null) {
                    onLoadingFailed("Duet recording is not ready yet - please try again later")
                    return@runAsync
                }
                downloadFile(fileNameDuet, fileUri, true) { success, file, message ->
                    RecordingInputInfo.getInstance().recordFile = file
                    isRecordLoaded = success
                    if (isRecordLoaded) {
                        onFilesDownloaded()
                    } else {
                        onLoadingFailed(message)
                    }
                }
            }

            // Covers the case where every needed file was already on disk. If a needed file is
            // still missing, the flag check in onFilesDownloaded fails and nothing happens.
            onFilesDownloaded()
        }
    }

    /**
     * Downloads into fileName plus tempExtension and renames to fileName only on success. This
     * keeps a partly written file off the final path that downloadFiles and prepareFilesFolder
     * test with exists().
     */
    private fun downloadFile(fileName: String, fileUri: String, isShowProgress: Boolean, tempExtension: String = ".tmp", listener: (success: Boolean, file: File?, errorMessage: String) -> Unit) {
        runAsync {
            logd(TAG, "downloadFile fileName $fileName tempExt $tempExtension fileUri $fileUri")

            // The request sits inside a safe-call chain. If there is no active recorder fragment,
            // the download is never subscribed and the listener is never called.
            RecordManager.activeInstance?.recorderFragment?.rvInfo?.subscriptions?.add(
                    BackendManager.downloadFile(fileUri).subscribe({
                        logd(TAG, "downloadFile fileUri $fileUri start ${it.contentLength()}")
                        FileDownloadUtils.writeResponseBodyToDisk("$fileName$tempExtension", it,
                                object : FileDownloadUtils.LoadingListener {
                                    override fun onProgress(progress: Long, totalProgress: Long) {
                                        // For example, progress 512 of totalProgress 2048 logs
                                        // 25.0.
                                        logd(TAG, """downloadFile percent ${progress.toDouble() / totalProgress * 100} fileUri $fileUri""")
                                        // Progress UI is skipped whenever the recorder is not the
                                        // foreground fragment; the download itself continues.
                                        if (App.activity.foregroundFragment() !is RecorderFragment) return
                                        if (isShowProgress) {
                                            //show progress if needed
                                            RecordManager.activeInstance?.recorderFragment?.downloadProgressBar?.setProgress(progress.toFloat() / totalProgress)
                                        }
                                    }

                                    override fun onLoadingEnded(isSuccess: Boolean, file: File?) {
                                        // A success counts only if the rename yields a file that
                                        // exists. Otherwise the listener gets false and no file.
                                        val actualFile = if (isSuccess && file != null) file.renameTo(fileName) else null
                                        if (actualFile != null && actualFile.exists()) {
                                            listener.invoke(isSuccess, actualFile, if (isSuccess) "" else "Failed to load recording's info")
                                        } else {
                                            listener.invoke(false, null, "Failed to load recording's file")
                                        }
                                    }
                                })

                    }, {
                        it?.printStackTrace()
                        // The throwable's message becomes the alert text shown by onLoadingFailed.
                        listener.invoke(false, null, it?.localizedMessage.toString())

                    })
            )
        }
    }

    /**
     * Needs the music and, for duets, also the video. onLoadingDone is posted to the UI thread
     * because callers run on background threads.
     */
    private fun onFilesDownloaded() {
        logd(TAG, "try to init recorder isMusicLoaded $isMusicLoaded RecordingInputInfo.getInstance().isDuet ${RecordingInputInfo.getInstance().isDuet} isRecordLoaded $isRecordLoaded")
        if (isMusicLoaded && (!RecordingInputInfo.getInstance().isDuet || isRecordLoaded)) {
            logd(TAG, "init recorder")
            runOnUiThread { onLoadingDone() }
        }
    }

    /**
     * The display metrics stay at their defaults if the fragment has no context.
     */
    fun loadRecorderInfo() {
        RecordManager.activeInstance?.recorderFragment?.let {
            val displayMetrics = DisplayMetrics()
            it.context?.let {

                val wm = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                wm?.defaultDisplay?.getMetrics(displayMetrics)
            }
            val firebaseData = RecordingInputInfo.getInstance()
            it.rvInfo.subscriptions.add(
                    BackendManager.recordInit(firebaseData.branch, firebaseData.branchId).subscribe({
                        // The song uri must be stored before downloadFiles starts, because
                        // downloadFiles reads it to fetch the music.
                        RecordingInputInfo.getInstance().song.uri = it.uri
                        loadLyricsInfo(it, displayMetrics)
                        downloadFiles()
                    }, {
                        it.printStackTrace()
                        // Reaching the free limit shows the payment dialog instead of closing the
                        // recorder. Every other error closes it with a message.
                        if (it.errorReason() == ErrorReason.FreeLimitReached) {
                            try {
                                val manager = App.activity.supportFragmentManager
                                PaymentDialogsManager.showRecordingsLimitReachedDialog(manager)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            onLoadingFailed("Failed to load lyrics. " + it.localizedMessage)
                        }
                    })
            )
        }

    }

    /**
     * A null word_timings is treated as false. For duet songs with lyric parts, the part picker is
     * shown after the lyrics view is initialised, because the picker uses the parts that init
     * produced.
     */
    private fun loadLyricsInfo(song: SongResponse, displayMetrics: DisplayMetrics) {
        val instance = RecordManager.activeInstance
        instance?.let {

            it.recorderFragment?.lyricsView?.let {
                val lyrics = song.lyrics
                val parts = song.parts
                val wordTimings = song.word_timings ?: false
                it.init(lyrics, parts, displayMetrics, hasWordTiming = wordTimings)
                if (song.duet == true) {
                    logd("lyricsTypes", "lyricsTypes: " + it.lyricParts)
                    if (it.lyricParts.isNotEmpty()) {
                        showPickDuetPartBottomPanel(it.lyricParts)
                    }
                }
                // Positions the lyrics at time zero before recording starts.
                it.onPlaying(0)
            }
        }

        // Runs even when there is no lyrics view, as long as a recorder instance exists.
        instance?.refreshLyricsGuideline()
    }

    /**
     * The list holds the visible parts in order, then the first hidden part last. For example, [A
     * visible, B hidden, C visible, D hidden] becomes [A, C, B], and D is left out.
     */
    private fun showPickDuetPartBottomPanel(lyricsTypes: List<LyricsPart>) {
        val instance = RecordManager.activeInstance ?: return
        val recFragm = instance.recorderFragment ?: return

        // the first hidden part goes after all visible ones
        val myPart = lyricsTypes.firstOrNull { !it.visible }

        val items = lyricsTypes.filter { it.visible }.toMutableList()
        if (myPart != null) {
            items.add(myPart)
        }

        // initBottomPanel must run before lyricsPartsRV is used, since that is where the field is
        // assigned from the panel's views.
        val bottom = recFragm.showOrHideBottomPanel(true, null, BottomPanelType.Recorder)
        bottom?.let {
            initBottomPanel(it, instance)
        }
        instance.lyricsPartsRV?.apply {
            localItems = items
            initRecyclerView(Constants.HORZ)
            start(recFragm.rvInfo)
        }
    }

    /**
     * The cross and start buttons both just hide the panel. The panel's recycler view is stored on
     * the RecordManager for showPickDuetPartBottomPanel to fill.
     */
    private fun initBottomPanel(bottomPanelContainer: View, rm: RecordManager) {
        bottomPanelContainer.findViewById<View>(R.id.recorder_bottom_cross_button)
                .onClick {
                    rm.recorderFragment?.showOrHideBottomPanel(false)
                }
        bottomPanelContainer.findViewById<View>(R.id.recorder_bottom_start)
                .onClick {
                    rm.recorderFragment?.showOrHideBottomPanel(false)
                }
        rm.lyricsPartsRV = bottomPanelContainer.findViewById(R.id.recorder_bottom_lyrics_rv)
    }

    private fun onLoadingDone() {
        CompatStatusManager.loadStatusStartCompleteLoading()
    }

    /**
     * Posted to the UI thread because it is called from background download and network callbacks.
     * A null message closes the recorder without an alert.
     */
    internal fun onLoadingFailed(msg: String? = null) {
        runOnUiThread {
            RecordManager.activeInstance?.closeRecorder()
            if (msg != null) {
                alert(msg)
            }
        }
    }
}
