/*
 * Displays the bundled privacy policy HTML in a full-screen dialog with no title. The dialog
 * inflates its own layout, reads the text from assets on a background thread, and reports a cancel
 * through onResolvedListener.
 */
package com.ss.scenes.payment.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.extensions.getStringFromAssets
import com.ss.common.extensions.loadHtml
import com.ss.scenes.base.BaseDialogFragment

class PrivacyPolicyDialog : BaseDialogFragment() {
    var onResolvedListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style must be set before the dialog is built in onCreateDialog, which runs after
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullscreenDialog)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Sizing the window after super.onStart makes the dialog fill the screen, whatever the
            // window's default size would be.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initContent(view)
    }

    /**
     * onCancel runs on back press or a touch outside the dialog. The buttons call dismiss(), which
     * does not go through onCancel, so they close the dialog without invoking onResolvedListener.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        logd("PrivacyPolicyDialog", "onCancel")
        onResolvedListener?.invoke()
    }

    private fun initContent(contentView: View) {
        val dialogContent = contentView.findViewById<TextView>(R.id.dialog_base_content)
        val cancelButton = contentView.findViewById<View>(R.id.dialog_base_cancel_button)
        val okButton = contentView.findViewById<View>(R.id.dialog_base_ok_button)
        // Load the policy text off the main thread, then render it on the UI thread
        runAsync {
            val text = getStringFromAssets("privacy_policy.html")
            runOnUiThread {
                // The safe call skips rendering when the layout has no dialog_base_content view.
                dialogContent?.loadHtml(text)
            }
        }

        cancelButton.onClick {
            dismiss()
        }
        okButton.onClick {
            dismiss()
        }
    }
}
