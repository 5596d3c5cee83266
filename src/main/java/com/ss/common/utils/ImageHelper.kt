package com.ss.common.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Reads picked or taken photos for upload.
 */
object ImageHelper {

    /**
     * The image at uri turned upright by its EXIF orientation, as JPEG bytes. Throws when the uri
     * cannot be read or holds no image.
     */
    fun getCorrectRotatedBitmap(context: Context, uri: Uri): ByteArray {
        val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw FileNotFoundException(uri.toString())
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw IOException("Not an image: $uri")
        val degrees = when (ExifInterface(ByteArrayInputStream(data))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val upright = if (degrees == 0f) bitmap else
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
        val out = ByteArrayOutputStream()
        upright.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /**
     * As getCorrectRotatedBitmap, but null when the image cannot be read.
     */
    fun getCorrectRotatedBitmapNullable(context: Context, uri: Uri): ByteArray? = try {
        getCorrectRotatedBitmap(context, uri)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * From the content provider for content:// uris, else from the file extension.
     */
    fun getMimeType(uri: Uri, context: Context): String? =
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) context.contentResolver.getType(uri)
            else MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase())
}
