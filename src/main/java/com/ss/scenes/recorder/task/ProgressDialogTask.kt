/*
 * Base AsyncTask that shows a non-cancelable progress dialog, with a message taken from a string
 * resource, while the task runs. The dialog is dismissed when the task finishes or is cancelled,
 * and finishing also hides the recorder fragment's status bar.
 */
package com.ss.scenes.recorder.task

import android.app.ProgressDialog
import android.os.AsyncTask
import com.ss.R
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.RecorderFragment

abstract class ProgressDialogTask<Params, Progress, Result>(private val promptRes: Int) : AsyncTask<Params, Progress, Result>() {

    private var mProgressDialog: ProgressDialog? = null

    override fun onPreExecute() {
        super.onPreExecute()
        // The dialog is only created when an active recorder fragment still has a context, so
        // otherwise the task runs with no dialog.
        val context = RecordManager.activeInstance?.recorderFragment?.context
        if (context != null) {
            mProgressDialog = ProgressDialog(context, R.style.ProgressDialogTheme)
            mProgressDialog?.setMessage(context.getString(promptRes))
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.show()
        }
    }

    override fun onProgressUpdate(vararg values: Progress) {
        super.onProgressUpdate(*values)
    }

    override fun onCancelled() {
        super.onCancelled()
        mProgressDialog?.dismiss()
    }

    override fun onPostExecute(result: Result) {
        super.onPostExecute(result)
        // Exceptions are printed and swallowed so that subclasses calling super still reach their
        // own code after it.
        try {
            mProgressDialog?.dismiss()
            RecordManager.activeInstance?.recorderFragment?.hideStatusBar()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
