/*
 * Receives a picked image's Uri; the picker dialog hook defaults to doing nothing.
 */
package com.ss.scenes.base

import android.net.Uri

interface PhotoPickerFragment {

    fun openImage(data: Uri)

    fun showImagePickerDialog() {}
}
