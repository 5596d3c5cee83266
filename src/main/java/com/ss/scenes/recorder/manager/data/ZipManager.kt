/*
 * Packs a list of file paths into one zip archive at the given path, streaming each file through
 * one 128000-byte buffer into its own entry. Any exception stops the loop and is printed, not
 * rethrown, and the finally block closes whatever streams are still open.
 */
package com.ss.scenes.recorder.manager.data

import com.mcxiaoke.koi.log.logv
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@Deprecated("")
class ZipManager {

    private val BUFFER = 128000

    fun zip(_files: Array<String>, zipFileName: String) {
        var origin: BufferedInputStream? = null
        var out: ZipOutputStream? = null
        try {
            val dest = FileOutputStream(zipFileName)
            out = ZipOutputStream(BufferedOutputStream(dest))
            val data = ByteArray(BUFFER)
            for (i in _files.indices) {
                logv("Compress", "Adding: " + _files[i])
                val fi = FileInputStream(_files[i])
                origin = BufferedInputStream(fi, BUFFER)
                // The entry name is the text after the last '/', so 'a/b/clip.mp4' becomes
                // 'clip.mp4'; two inputs with the same file name give a duplicate entry, which
                // ZipOutputStream rejects with an exception.
                val entry = ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1))
                out.putNextEntry(entry)
                var count: Int
                // read returns how many bytes it filled, up to BUFFER, or -1 at end of file; only
                // that count is written, so a short last chunk adds no stale bytes.
                while (origin.read(data, 0, BUFFER)
                        .also { count = it } != -1
                ) {
                    out.write(data, 0, count)
                }
                origin.close()
            }
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing again after a normal run does no harm; runCatching hides any close error so
            // one failure does not skip the other close.
            runCatching { origin?.close() }
            runCatching { out?.close() }
        }
    }
}
