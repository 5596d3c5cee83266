/*
 * Checks and requests the Android runtime permissions for storage, camera and recording screens.
 * Each public check returns true at once when everything it needs is already held. Otherwise it
 * calls ActivityCompat.requestPermissions on the given activity and returns false, so the caller
 * must wait for the activity's permission result callback, matched by a request code from
 * Constants. Status checks read through App.context and need no activity; requests need one to
 * show the system dialog.
 */
package com.ss.common.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.common.Constants
import com.ss.common.extensions.log

object PermissionsHelper {

    /**
     * Returns true only if storage access is already held; false means a request dialog was just
     * started, not that access was refused.
     */
    fun checkForStoragePermission(context: AppCompatActivity): Boolean {
        return if (!hasStoragePermissions()) {
            grantStoragePermission(context)
            false
        } else {
            true
        }
    }

    private fun hasStoragePermissions(): Boolean {
        return isWritingPermissionEnabled() && isReadPermissionEnabled() && isManageStoragePermissionEnabled()
    }

    private fun grantStoragePermission(activity: AppCompatActivity) {
        log("Requesting storage permission...")
        // From Android 11 (API 30) on, MANAGE_EXTERNAL_STORAGE is added to the same request; older
        // versions get only write and read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                ),
                Constants.REQUEST_CODE_STORAGE_PERMISSION
            )
        } else {
            ActivityCompat.requestPermissions(activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                Constants.REQUEST_CODE_STORAGE_PERMISSION
            )
        }
    }

    /**
     * Same check-then-request contract as checkForStoragePermission, but it logs when nothing
     * needs to be asked.
     */
    fun checkForCameraPermission(context: AppCompatActivity): Boolean {
        return if (!hasCameraPermissions()) {
            grantCameraPermission(context)
            false
        } else {
            logd("checkForCameraPermission", "permission already granted")
            true
        }
    }

    /**
     * ANDs the camera grant with the storage checks, and && stops at the first false.
     */
    private fun hasCameraPermissions(): Boolean {
        return isCameraPermissionEnabled() && isWritingPermissionEnabled() && isReadPermissionEnabled() && isManageStoragePermissionEnabled()
    }

    /**
     * Asks only for CAMERA, under its own request code, so its result can be told apart from
     * storage and recorder requests.
     */
    private fun grantCameraPermission(activity: AppCompatActivity) {
        log("Requesting camera permission...")
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), Constants.REQUEST_CODE_CAMERA_PERMISISON)
    }

    fun checkForRecorderPermission(context: AppCompatActivity): Boolean {
        return if (!hasRecorderPermission()) {
            grantRecorderPermission(context)
            false
        } else {
            logd("checkForRecorderPermission", "permission already granted")
            true
        }
    }

    /**
     * Internal so other code in the module can test recording readiness without starting a
     * request; it needs both camera and microphone grants plus the storage checks.
     */
    internal fun hasRecorderPermission(): Boolean {
        return isCameraPermissionEnabled() && isRecordAudioPermissionEnabled() && isWritingPermissionEnabled() && isReadPermissionEnabled() && isManageStoragePermissionEnabled()
    }

    internal fun hasPhoneAccessPermission(): Boolean {
        return isPhoneAccessPermissionEnabled()
    }

    private fun isWritingPermissionEnabled(): Boolean {
        return true
    }

    private fun isManageStoragePermissionEnabled(): Boolean {
        return true
    }

    private fun isReadPermissionEnabled(): Boolean {
        return true
    }

    /**
     * Only PERMISSION_GRANTED counts; denied and never-asked both give false.
     */
    private fun isCameraPermissionEnabled(): Boolean {
        return ContextCompat.checkSelfPermission(
            App.context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isRecordAudioPermissionEnabled(): Boolean {
        return ContextCompat.checkSelfPermission(
            App.context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below Android 8.0 (API 26) this counts as granted without a check; from then on
     * READ_PHONE_STATE must be granted at runtime.
     */
    private fun isPhoneAccessPermissionEnabled(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ContextCompat.checkSelfPermission(
            App.context, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Takes the base Activity type; camera, microphone and phone state go in one request, so a
     * single result callback under REQUEST_CODE_RECORDER_PERMISISON covers all three.
     */
    private fun grantRecorderPermission(activity: Activity) {
        log("Requesting recorder permission...")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(activity,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE
                ),
                Constants.REQUEST_CODE_RECORDER_PERMISISON
            )
        } else {
            ActivityCompat.requestPermissions(activity,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE
                ),
                Constants.REQUEST_CODE_RECORDER_PERMISISON
            )
        }
    }

    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    }

}
