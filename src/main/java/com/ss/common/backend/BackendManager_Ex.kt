package com.ss.common.backend

import android.content.Context
import android.net.Uri
import com.ss.App
import com.ss.common.Constants
import com.ss.common.extensions.getMimeType
import com.ss.common.utils.ImageHelper
import khronos.toString
import java.io.File
import java.util.Date
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Kotlin's toString on a null String? yields the text "null", so a null input is still sent, as
 * those four characters.
 */
fun BackendManager.getRequestBodyForString(text: String?) = text.toString().toRequestBody("text/plain".toMediaTypeOrNull())
/**
 * A null list gives an empty list here, whereas getMultipartForStringList returns null.
 */
fun BackendManager.getRequestBodyForStringList(text: List<String>?) = text?.map { getRequestBodyForString(it) } ?: listOf()
fun BackendManager.getRequestBodyForNullableString(text: String?): RequestBody? {
    return if (text != null)
        text.toString().toRequestBody("text/plain".toMediaTypeOrNull())
    else
        null
}

private fun prepareDate(date: Date): String {
    // The khronos extension formats the date with the pattern in Constants.DATE_TIME_FORMAT.
    return date.toString(Constants.DATE_TIME_FORMAT)
}

fun BackendManager.getRequestBodyForDate(date: Date?): RequestBody? = if (date != null) {
    prepareDate(date).toRequestBody("text/plain".toMediaTypeOrNull())
} else {
    null
}

fun BackendManager.getRequestBodyForImageFile(filePath: String?): RequestBody? {
    if (filePath != null) {
        val file = File(filePath)
        return file.asRequestBody("image/*".toMediaTypeOrNull())
    }
    return null
}

fun BackendManager.getRequestBodyForImageFile(data: ByteArray?): RequestBody? {
    if (data != null) {
        return data.toRequestBody("image/*".toMediaTypeOrNull())
    }
    return null
}

/**
 * As with getRequestBodyForString, a null text becomes the form value "null".
 */
fun BackendManager.getMultipartForString(name: String, text: String?) = MultipartBody.Part.createFormData(name, text.toString())
fun BackendManager.getMultipartForStringList(name: String, text: List<String>?) = text?.map { getMultipartForString(name, it) }
fun BackendManager.getMultipartForFile(name: String, filePath: String): MultipartBody.Part {
    val file = File(filePath)
    val body = file.asRequestBody(getMimeType(filePath).toMediaTypeOrNull())
    return MultipartBody.Part.createFormData(name, file.name, body)
}

fun BackendManager.getMultipartForFile(name: String, fileName: String, filePath: String): MultipartBody.Part {
    val file = File(filePath)
    val body = file.asRequestBody(getMimeType(filePath).toMediaTypeOrNull())
    // The sent filename keeps the path's extension, so fileName "avatar" with "/x/photo.jpg" gives
    // "avatar.jpg", and a path without a dot gives "avatar.".
    return MultipartBody.Part.createFormData(name, "$fileName.${file.extension}", body)
}

fun BackendManager.getMultipartForImageFile(name: String, filePath: String?): MultipartBody.Part? {
    if (filePath != null) {
        val file = File(filePath)
        val body = file.asRequestBody("image/*".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, file.name, body)
    }
    return null
}

fun BackendManager.getMultipartForImageFile(name: String, data: ByteArray?): MultipartBody.Part? {
    if (data != null) {
        val body = data.toRequestBody("image/*".toMediaTypeOrNull())
        // The part name doubles as the filename.
        return MultipartBody.Part.createFormData(name, name, body)
    }
    return null
}

fun BackendManager.getMultipartForImageFile(name: String, fileName: String, data: ByteArray?): MultipartBody.Part? {
    if (data != null) {
        val body = data.toRequestBody("image/*".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, fileName, body)
    }
    return null
}

fun BackendManager.getImageFileContent(uri: String?): ByteArray? {
    if (uri != null) {
        val context: Context = App.context
        try {
            // Any exception is printed and swallowed, so a parse or load failure ends in the null
            // return below.
            return ImageHelper.getCorrectRotatedBitmapNullable(context, Uri.parse(uri))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return null
}
