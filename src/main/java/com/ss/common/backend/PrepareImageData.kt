/*
 * Turns an optional LocalImageItem into a multipart part under the given name. A null item becomes
 * an empty string part. A local item becomes an image file part built from its rotation-corrected
 * bitmap, or from null if loading fails. Any other item returns null.
 */
package com.ss.common.backend

import android.content.Context
import android.net.Uri
import com.ss.common.backend.api.LocalImageItem
import com.ss.common.utils.ImageHelper
import okhttp3.MultipartBody

class PrepareImageData(val context: Context) : (String, LocalImageItem?) -> MultipartBody.Part? {
    override fun invoke(name: String, item: LocalImageItem?): MultipartBody.Part? {
        if (item == null) {
            return BackendManager.getMultipartForString(name, "")
        } else if (item.isLocal) {
            val imageData = try {
                ImageHelper.getCorrectRotatedBitmapNullable(context, Uri.parse(item.uri))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            return BackendManager.getMultipartForImageFile(name, imageData)
        }
        return null
    }
}
