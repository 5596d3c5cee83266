/*
 * Copies an OkHttp response body into a local file on a background task, reporting each chunk's
 * running byte count and a final result to a LoadingListener. One cancel flag lives on the object,
 * is cleared when each background copy starts and is set by release. Once the copy loop sees the
 * flag set, it stops without calling onProgress or onLoadingEnded.
 */
package com.ss.scenes.recorder.manager.utils

import com.pawegio.kandroid.runAsync
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody

object FileDownloadUtils {

    interface LoadingListener {
        fun onProgress(ready: Long, all: Long)
        fun onLoadingEnded(success: Boolean, file: File?)
    }

    /**
     * Shared by every call on this object, so release stops whichever copy loop is currently
     * running.
     */
    private var isCanceled = false

    fun release() {
        isCanceled = true
    }

    fun writeResponseBodyToDisk(fileName: String, body: ResponseBody, listener: LoadingListener) {
        runAsync {
            isCanceled = false
            try {
                val file = File(fileName)
                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null
                try {
                    val fileReader = ByteArray(4096)
                    // OkHttp reports -1 when the length is unknown, and that value is passed to
                    // onProgress unchanged as the total.
                    val fileSize = body.contentLength()
                    var fileSizeDownloaded: Long = 0
                    inputStream = body.byteStream()
                    outputStream = FileOutputStream(file)
                    while (true) {
                        val read = inputStream!!.read(fileReader)
                        // The flag is checked after the read, so the chunk read at cancel time is
                        // never written and the file keeps only the bytes written before it.
                        if (read == -1 || isCanceled) {
                            break
                        }
                        outputStream.write(fileReader, 0, read)
                        fileSizeDownloaded += read.toLong()
                        if (!isCanceled) {
                            listener.onProgress(fileSizeDownloaded, fileSize)
                        }
                    }
                    outputStream.flush()
                    if (!isCanceled) {
                        listener.onLoadingEnded(true, file)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    listener.onLoadingEnded(false, null)
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                listener.onLoadingEnded(false, null)
            }
        }
    }
}
