/*
 * Fills the report screen's item area with a recording's summary, using the recording
 * search-result row layout, and picks which dialog shows the report's outcome. inflateItemInfo
 * fills in the title, badges, cover and flags from item. It then spreads filteredUsers over the
 * fixed set of user sections in the layout and hides any section left without a user. When there
 * are more users than sections, the last section is hidden and a "+N" title counts every user not
 * shown.
 */
package com.ss.scenes.report

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.makeramen.roundedimageview.RoundedImageView
import com.ss.R
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareDuetTagForRecording
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareJamTagForRecording
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.count
import com.ss.scenes.report.dialog.ReportResultDialog
import com.ss.scenes.report.dialog.UserReportResultDialog

class ReportRecordingFragment : BaseReportFragment<RecordingResponse>() {

	override val branchType: String
		get() = "recordings"

	override val itemTitle: String
		get() = "Recording"

	override val itemId: Int
		get() = item.id

	override fun inflateItemInfo(container: ViewGroup) {
		inflateLayout(R.layout.item_recording_search_result, container)

		val titleView = container.findViewById<AppCompatTextView>(R.id.titleView)
		val duetBadgeView = container.findViewById<TextView?>(R.id.recordingDuetBadge)
		val jamBadgeView = container.findViewById<TextView?>(R.id.recordingJamBadge)
		val videoRecordingOverlayView = container.findViewById<View?>(R.id.videoRecordingOverlay)
		val explicitIconView = container.findViewById<View?>(R.id.explicitIconView)
		val playView = container.findViewById<View?>(R.id.playView)

		// A null song leaves the title text null.
		titleView.text = item.song?.title

		duetBadgeView?.prepareDuetTagForRecording(item)
		jamBadgeView?.prepareJamTagForRecording(item)
		// A null webcam value counts as video, so only an explicit false passes false.
		videoRecordingOverlayView?.showOrHide(item.webcam != false)
		explicitIconView?.showOrHide(item.offensive == true)
		playView?.visibility = View.GONE

		// Uses the recording's own cover, falling back to the owner's cover when it has none.
		container.findViewById<RoundedImageView>(R.id.avatarView).loadImg(item.cover ?: item.ownerUser?.cover)

		val usersSectionsContainer = container.findViewById<ViewGroup>(R.id.usersSectionsContainer)
		val moreUsersTitle = container.findViewById<TextView>(R.id.moreUsersTitle)
		val users = item.filteredUsers
		// A null user list counts as zero users, so every section is hidden and the "+N" title
		// too.
		val usersCount = users?.size ?: 0
		val sectionsCount = usersSectionsContainer.childCount

		// Loops over the sections rather than the users, and getOrNull yields null past the list's
		// end, which hides that section.
		for (i in 0 until sectionsCount) {
			val userSection = usersSectionsContainer.getChildAt(i)
			val user = users?.getOrNull(i)
			initUserUI(userSection, user)
		}

		if (sectionsCount < usersCount) {
			// The last section gives way to the "+N Users" title
			(sectionsCount - 1).takeIf { it >= 0 }?.let {
				usersSectionsContainer.getChildAt(it).visibility = View.GONE
			}
			moreUsersTitle.visibility = View.VISIBLE
			// Example: 3 sections and 5 users show users 0 and 1, hide section 2, and title "+3"
			// (5 - 3 + 1) for users 2, 3 and 4.
			moreUsersTitle.text = (usersCount - sectionsCount + 1).count(suffix = "User", pluralSuffix = "Users", preffix = "+")
		} else {
			moreUsersTitle.visibility = View.GONE
		}
	}

	/**
	 * A null section is ignored, and a null user hides its section.
	 */
	private fun initUserUI(userSection: View?, user: UserResponse?) {
		userSection?.let { section ->
			if (user == null) {
				section.visibility = View.GONE
			} else {
				section.visibility = View.VISIBLE
				section.findViewById<TextView>(R.id.subtitleView).prepareForPremiumUser(user)
				section.findViewById<View>(R.id.userInfoContainerView).prepareForUser(user)
			}
		}
	}

	/**
	 * Without an owner this falls back to the base result dialog, and otherwise it uses the dialog
	 * that can block the owner.
	 */
	override fun showReportResultDialog(success: Boolean, message: String) {
		val owner = item.ownerUser
		if (owner == null) {
			super.showReportResultDialog(success, message)
		} else {
			UserReportResultDialog.newInstance(ReportResultDialog.ReportResult(success, message), owner)
				.show(childFragmentManager, null)
		}
	}
}
