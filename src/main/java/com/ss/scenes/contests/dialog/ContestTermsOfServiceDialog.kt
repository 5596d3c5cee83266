/*
 * Shows a non-cancelable dialog with the contest terms, loaded from an HTML asset, and a "don't
 * show again" checkbox tied to a stored preference. onCreateDialog inflates the layout and wires
 * it in initContent. Both buttons simply dismiss the dialog.
 */
package com.ss.scenes.contests.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mcxiaoke.koi.ext.inflate
import com.mcxiaoke.koi.ext.onCheckedChanged
import com.mcxiaoke.koi.ext.onClick
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.R
import com.ss.common.Pref
import com.ss.common.extensions.getStringFromAssets
import com.ss.common.extensions.loadHtml
import com.ss.scenes.base.BaseDialogFragment

class ContestTermsOfServiceDialog : BaseDialogFragment() {


    /**
     * Invoked when the dialog is cancelled.
     */
    var onResolvedListener: (() -> Unit)? = null




    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context!!
        val view = ctx.inflate(R.layout.dialog_contest_terms_of_use)
        initContent(view)
        return AlertDialog.Builder(ctx)
                .setView(view)
                .setCancelable(false)
                .create()
    }


    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onResolvedListener?.invoke()
    }




    private fun initContent(contentView: View) {
        val terms = contentView.findViewById<TextView>(R.id.dialog_base_content)
        val dontShowCb = contentView.findViewById<CheckBox>(R.id.dialog_base_dont_show_again)
        val dontShowContainer = contentView.findViewById<View>(R.id.dialog_base_dont_show_again_container)
        val cancelBtn = contentView.findViewById<View>(R.id.dialog_base_cancel_button)
        val okBtn = contentView.findViewById<View>(R.id.dialog_base_ok_button)

        // The asset is read off the main thread, then rendered on the UI thread after a 100 ms
        // delay; the ?. skips rendering if the text view was not found.
        runAsync {
            val str = getStringFromAssets("contest_terms_of_service.html")
            runDelayedOnUiThread(100L) {
                terms?.loadHtml(str)
            }
        }

        dontShowContainer.onClick {
            dontShowCb.isChecked = !dontShowCb.isChecked
        }
        // The checkbox starts from the stored flag, and every toggle, including taps on the
        // surrounding container, writes straight back to it.
        dontShowCb.isChecked = Pref.wasContestEulaDisplayed
        dontShowCb.onCheckedChanged { _, isChecked ->
            Pref.wasContestEulaDisplayed = isChecked
        }
        cancelBtn.onClick {
            dismiss()
        }
        okBtn.onClick {
            dismiss()
        }
    }
}
