/*
 * Shows a general shop error with the same layout and title as the billing error screen. The
 * subtitle shows the error text passed to newInstance and is hidden when that text is empty. The
 * button simply goes back.
 */
package com.ss.scenes.payment.workflow.error

import android.os.Bundle
import android.widget.TextView
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.showOrHide
import com.ss.scenes.payment.workflow.BaseShopFragment

class ShopErrorFragment : BaseShopFragment() {
	companion object {
		protected const val ARG_ERROR_DETAILS = "arg_error_details"

		fun newInstance(details: ShopPurchaseDetails, errorDetails: String?): ShopErrorFragment =
			ShopErrorFragment().apply {
				arguments = Bundle(2).apply {
					putSerializable("arg_details", details)
					// A null error text is stored as "", so errorDetails reads "" rather than
					// null, and the subtitle is hidden in both cases.
					putSerializable(ARG_ERROR_DETAILS, errorDetails ?: "")
				}
			}
	}

	val errorTitle: String = getStringFromApp(R.string.oops)

	private val errorDetails: String? by lazy { arguments?.getString(ARG_ERROR_DETAILS) }

	override fun getLayoutRes(): Int
		= R.layout.fragment_shop_error

	override val hasNavigationButtons: Boolean
		get() = false

	val shopErrorPulseView: PulseView? get() = view?.findViewById(R.id.shopErrorPulseView)

	val shopErrorTitle: TextView? get() = view?.findViewById(R.id.shopErrorTitle)

	val shopErrorSubTitle: TextView? get() = view?.findViewById(R.id.shopErrorSubTitle)

	val shopErrorButton: TextView? get() = view?.findViewById(R.id.shopErrorButton)

	override fun initContents() {
		super.initContents()
		initUI()
	}

	private fun initUI() {
		shopErrorPulseView?.startPulse()
		shopErrorTitle?.text = errorTitle
		shopErrorSubTitle?.also {
			// Visibility is set before the text; when hidden, the empty text is still assigned.
			it.showOrHide(!errorDetails.isNullOrEmpty())
			it.text = errorDetails
		}
		shopErrorButton?.also {
			it.text = prevButtonText
			it.onClick {
				// Uses the activity's back handling, unlike the billing error screen, which opens
				// a new shop screen.
				rvInfo.activity.onBackPressed()
			}
		}
	}
}
