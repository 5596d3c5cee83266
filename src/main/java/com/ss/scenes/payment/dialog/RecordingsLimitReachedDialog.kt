/*
 * Shows a cancelable confirmation dialog saying the recordings limit has been reached, with OK and
 * Cancel buttons. onCreateDialog inflates the layout, fills it through initContent and wraps it in
 * an AlertDialog. Callers set onOkListener and onCancelListener to react to the user's choice.
 */
package com.ss.scenes.payment.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mcxiaoke.koi.ext.inflate
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.BaseDialogFragment
import java.lang.ref.WeakReference

class RecordingsLimitReachedDialog : BaseDialogFragment()
{
	val layoutRes: Int get() = R.layout.dialog_recordings_limit_reached
	var onOkListener: (() -> Unit)? = null
	var onCancelListener: (() -> Unit)? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
	{
		// context!! throws if the fragment is not attached when the dialog is built.
		val contentView = context!!.inflate(layoutRes)
		initContent(contentView)

		// Keeps only a weak reference to the inflated view in the inherited contentView property.
		this.contentView = WeakReference(contentView)
		return AlertDialog.Builder(context!!).setView(contentView).create()
	}

	override fun isCancelable(): Boolean = true

	/**
	 * Runs for back-press or outside-touch cancels, so those paths reach onCancelListener just
	 * like the Cancel button.
	 */
	override fun onCancel(dialog: DialogInterface)
	{
		super.onCancel(dialog)
		onCancelListener?.invoke()
	}

	private fun initContent(contentView: View)
	{
		val ivLogo: ImageView? = contentView.findViewById(R.id.dialog_base_logo)
		ivLogo?.let { it.loadImg(R.drawable.ic_logo_no_text, true) }
		val tvContent: TextView? = contentView.findViewById(R.id.dialog_base_content)
		tvContent?.text = getString(R.string.recordings_limit_reached_message)
		val btCancel: TextView? = contentView.findViewById(R.id.dialog_base_cancel_button)
		// dismiss() does not trigger onCancel, so the listener is called here explicitly and fires
		// once per tap.
		btCancel?.onClick {
			dismiss()
			onCancelListener?.invoke()
		}
		val btOk: TextView? = contentView.findViewById(R.id.dialog_base_ok_button)
		btOk?.onClick {
			dismiss()
			onOkListener?.invoke()
		}
	}
}
