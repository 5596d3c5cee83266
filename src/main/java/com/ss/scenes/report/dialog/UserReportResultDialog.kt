/*
 * Extends the report result dialog with a button that blocks the reported user. The factory stores
 * the user next to the result in the arguments. initContent runs the base setup first and then
 * shows the block button. A tap shows progress and calls UserBlockingManager.blockUser with the
 * user's id. Success switches the content to a blocked state and raises dismissPopCount to 2,
 * while failure hides the progress and shows the error in an alert.
 */
package com.ss.scenes.report.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.scenes.blocking.manager.UserBlockingManager

class UserReportResultDialog : ReportResultDialog() {

	companion object {
		private const val ARG_ITEM = "ARG_ITEM"

		/**
		 * Both keys are needed, because the base class reads ARG_REPORT_RESULT and item reads
		 * ARG_ITEM.
		 */
		fun newInstance(reportResult: ReportResultDialog.ReportResult, item: UserResponse) = UserReportResultDialog().apply {
			arguments = Bundle().apply {
				putSerializable(ARG_REPORT_RESULT, reportResult)
				putSerializable(ARG_ITEM, item)
			}
		}
	}

	/**
	 * Reads the arguments again on every access, with no caching.
	 */
	val item get() = arguments!!.getSerializable(ARG_ITEM) as UserResponse

	override fun initContent(contentView: View) {
		// super must run first, since it hides the block button that the next lines show.
		super.initContent(contentView)
		contentView.findViewById<View>(R.id.report_result_block_button).apply {
			visibility = View.VISIBLE
			onClick {
				blockUser()
			}
		}
	}

	private fun blockUser() {
		showOrHideProgress(true, true)

		// The subscription is added to subscriptions rather than left unowned.
		subscriptions.add(UserBlockingManager.blockUser(item.id)
			.subscribe(
				{
					showOrHideProgress(false, true)

					// Both strings are formatted with the user's screen_name.
					loadBlockedState(
						getString(R.string.user_is_blocked, item.screen_name),
						getString(R.string.you_have_blocked_user, item.screen_name))
				},
				{ e ->
					showOrHideProgress(false, true)
					// The progress is hidden before the alert so the error is not shown behind it.
					alert(e.localizedMessage)
					e.printStackTrace()
				}
			))
	}

	private fun loadBlockedState(title: String, message: String) = contentView?.let {
		// Does nothing if contentView or the view it holds is null. Otherwise dismissPopCount
		// becomes 2, so closing the dialog after a block forces two back presses.
		it.get()?.also { contentView ->
			dismissPopCount = 2

			contentView.findViewById<PulseView>(R.id.report_result_pulse_view).apply {
				setIconRes(R.drawable.ic_record_done)
				startPulse()
			}

			contentView.findViewById<TextView>(R.id.report_result_title).text = title
			contentView.findViewById<TextView>(R.id.report_result_content).text = message

			// Hidden once the user is blocked so the block cannot be requested again.
			contentView.findViewById<View>(R.id.report_result_block_button).visibility = View.GONE
		}
	}
}
