package com.ss.activities.base

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.extensions.alert
import com.ss.common.utils.PermissionsHelper
import java.io.File

/**
 * An activity whose screens can ask for a photo, taken with the camera or picked from the gallery.
 * The image arrives in openImage.
 */
open class PhotoPickerActivity : BaseActivity() {

    companion object {
        private const val REQUEST_CODE_TAKE_PHOTO = 7101
        private const val REQUEST_CODE_PICK_PHOTO = 7102
        private const val PHOTOS_DIR = "photos"
    }

    /**
     * Set while the camera permission is being asked for, so the photo is taken once it is
     * granted.
     */
    private var isTakePhotoPending = false

    /**
     * True takes a new photo with the camera, false picks an existing one from the gallery.
     */
    fun getPhoto(isTakePhoto: Boolean) {
        if (isTakePhoto) takePhoto() else pickPhoto()
    }

    private fun takePhoto() {
        // Without the permission a request starts, and the photo is taken when it is granted.
        if (!PermissionsHelper.checkForCameraPermission(this)) {
            isTakePhotoPending = true
            return
        }
        val dir = File(cacheDir, PHOTOS_DIR).apply { mkdirs() }
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Kept in Pref, so the photo is still found if this activity is recreated while the camera
        // is open.
        Pref.lastPhotoUrl = uri.toString()
        Pref.loadFromTakePhoto = true
        try {
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO)
        } catch (e: ActivityNotFoundException) {
            Pref.loadFromTakePhoto = false
            alert("No camera app found")
        }
    }

    private fun pickPhoto() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(intent, "Choose a picture"), REQUEST_CODE_PICK_PHOTO)
        } catch (e: ActivityNotFoundException) {
            alert("No gallery app found")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.REQUEST_CODE_CAMERA_PERMISISON && isTakePhotoPending) {
            isTakePhotoPending = false
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
                takePhoto()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_TAKE_PHOTO -> {
                val uri = Pref.lastPhotoUrl?.let { Uri.parse(it) }
                if (resultCode == RESULT_OK && uri != null) openImage(uri)
                else Pref.loadFromTakePhoto = false
            }
            REQUEST_CODE_PICK_PHOTO -> if (resultCode == RESULT_OK) openImage(data?.data)
        }
    }

    /**
     * Receives the taken or picked image; subclasses call this first and then hand the image to
     * their foreground PhotoPickerFragment. The camera's write access to a taken photo ends here.
     */
    open fun openImage(data: Uri?) {
        if (data?.authority == "$packageName.fileprovider")
            revokeUriPermission(data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
}
