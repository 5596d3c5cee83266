/*
 * Shows the terms of use as a full-screen dialog. The HTML comes from an app asset that is read on
 * a background thread and rendered on the UI thread. Both buttons only close the dialog.
 * onResolvedListener runs only when the dialog is cancelled, not when a button dismisses it.
 */
package com.ss.scenes.payment.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.extensions.getStringFromAssets
import com.ss.common.extensions.loadHtml
import com.ss.scenes.base.BaseDialogFragment

class TermsDialog : BaseDialogFragment()
{
	var onResolvedListener: (() -> Unit)? = null

	override fun onCreate(savedInstanceState: Bundle?)
	{
		// The style has to be set before the fragment creates its dialog, so this call comes
		// before super.onCreate.
		setStyle(STYLE_NO_TITLE, R.style.FullscreenDialog)
		super.onCreate(savedInstanceState)
	}

	override fun onStart()
	{
		super.onStart()
		val dialog = dialog
		// The window exists only once the dialog has started, so the full-screen size is applied
		// here rather than in onCreate.
		dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
			= inflater.inflate(R.layout.dialog_terms, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
		initContent(view)
	}

	override fun onCancel(dialog: DialogInterface)
	{
		super.onCancel(dialog)
		logd(TermsDialog::class.java.simpleName, "onCancel")
		onResolvedListener?.invoke()
	}

	private fun initContent(contentView: View)
	{
		val tvContent: TextView? = contentView.findViewById(R.id.dialog_base_content)
		val btCancel: View = contentView.findViewById(R.id.dialog_base_cancel_button)
		val btOk: View = contentView.findViewById(R.id.dialog_base_ok_button)

		// The asset is read off the main thread. The view is then updated through runOnUiThread,
		// because views may only be touched on the UI thread.
		runAsync {
			val html = getStringFromAssets("terms_of_use.html")
			runOnUiThread {
				// If the layout has no content TextView, the loaded HTML is discarded.
				tvContent?.let {
					it.loadHtml(html)
				}
			}
		}

		// dismiss() does not go through onCancel, so neither button invokes onResolvedListener.
		btCancel.onClick {
			dismiss()
		}
		btOk.onClick {
			dismiss()
		}
	}
}
