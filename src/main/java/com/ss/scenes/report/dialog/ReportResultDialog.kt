/*
 * Shows the outcome of a report: a pulsing success or failure icon, a matching title, the message
 * text and an OK button that dismisses. The result travels in the arguments Bundle as a
 * Serializable and is read lazily on first use in initContent. The block button is hidden here,
 * and subclasses show it again. On any dismissal the activity is forced back dismissPopCount times
 * before the normal dismissal runs.
 */
package com.ss.scenes.report.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.scenes.base.BaseUIDialogFragment

import java.io.Serializable

open class ReportResultDialog : BaseUIDialogFragment() {
	companion object {
		const val ARG_REPORT_RESULT = "ARG_REPORT_RESULT"

		/**
		 * Use this factory, because reportResult reads the arguments with !! and throws if they
		 * were never set.
		 */
		fun newInstance(reportResult: ReportResult) = ReportResultDialog().apply {
			arguments = Bundle().apply {
				putSerializable(ARG_REPORT_RESULT, reportResult)
			}
		}
	}

	/**
	 * Serializable so it can be stored in the arguments Bundle.
	 */
	data class ReportResult(val isSuccess: Boolean, val message: String) : Serializable

	private val reportResult: ReportResult by lazy {
		arguments!!.getSerializable(ARG_REPORT_RESULT) as ReportResult
	}

	/**
	 * How many back presses onDismiss forces. UserReportResultDialog sets it to 2 after a
	 * successful block.
	 */
	protected var dismissPopCount: Int = 1

	override fun getLayoutRes() = R.layout.dialog_report_result

	override fun initContent(contentView: View) {
		contentView.findViewById<PulseView>(R.id.report_result_pulse_view).apply {
			setIconRes(if (reportResult.isSuccess) R.drawable.ic_record_done else R.drawable.ic_failed)
			startPulse()
		}

		contentView.findViewById<TextView>(R.id.report_result_title)
			.setText(if (reportResult.isSuccess) R.string.occurrence_received else R.string.occurrence_not_received)

		contentView.findViewById<TextView>(R.id.report_result_content).text = reportResult.message

		// Hidden by default, and UserReportResultDialog shows it again after calling this method.
		contentView.findViewById<View>(R.id.report_result_block_button).visibility = View.GONE

		contentView.findViewById<View>(R.id.report_result_ok_button).onClick {
			dismiss()
		}
	}

	override fun onDismiss(dialog: DialogInterface) {
		// Runs before super.onDismiss, so the back navigation happens for the OK button and for
		// every other way of dismissing.
		rvInfo.activity.forceBackPressed(dismissPopCount)
		super.onDismiss(dialog)
	}
}
