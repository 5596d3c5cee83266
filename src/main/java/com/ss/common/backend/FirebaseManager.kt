/*
 * Bridges Firebase Cloud Messaging token operations into RxJava observables and checks whether
 * Google Play services is usable. A token refresh stores the fetched token in Pref before emitting
 * it. Token deletion emits a single null Unit on success, or an error. The Activity-based
 * availability check can also show the platform's resolution dialog, while the Context-based one
 * only reports the status.
 */
package com.ss.common.backend

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.mcxiaoke.koi.log.logd
import com.ss.common.Pref

import kotlin.Unit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object FirebaseManager {
    internal fun refreshFcmToken(): Observable<String> {

        return Observable.create(Observable.OnSubscribe<String> {
            subscriber ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                task ->
                if (!task.isSuccessful) {
                    logd("FirebaseManager", "getInstanceId failed ${task.exception}")
                    // A failed fetch is emitted as a null token rather than an error, so
                    // subscribers must handle null.
                    subscriber.onNext(null)
                    return@addOnCompleteListener
                }
                val token = task.result
                logd("FirebaseManager", "token $token")
                // The token is saved before it is emitted, so subscribers already find it in Pref.
                Pref.fcmToken = token
                subscriber.onNext(token)
            }
        }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    internal fun deleteToken(): Observable<Unit> {
        return Observable.create(Observable.OnSubscribe<Unit> {
            subscriber ->
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
                task ->
                if (!task.isSuccessful) {
                    // Falls back to a generic exception when the task reports none.
                    subscriber.onError(task.exception ?: Exception("deleteToken failed"))
                    return@addOnCompleteListener
                }
                subscriber.onNext(null)
            }
        }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun isGooglePlayServicesAvailable(activity: Activity,
                                      onCancelListener: DialogInterface.OnCancelListener? = null): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                // 2404 is the request code the resolution dialog passes on; cancelling the dialog
                // is forwarded to the optional listener.
                googleApiAvailability.getErrorDialog(activity, status, 2404, { dialog ->
                    onCancelListener?.onCancel(dialog)
                })?.show()
            }
            // Returns false even when a dialog has just been shown, so callers must retry after
            // the user resolves the problem.
            return false
        }
        return true
    }

    /**
     * Checks the status only and never shows a dialog, so it needs just a Context.
     */
    fun isGooglePlayServicesAvailable(context: Context) = GoogleApiAvailability
            .getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
