/*
 * Fills the report screen's item area for a user, using the member search-result row layout with
 * the photo, snap icons and premium styling. Its result dialog is always the version that offers
 * to block the reported user.
 */
package com.ss.scenes.report

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ss.R
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.layout.SnapIconsView
import com.ss.scenes.report.dialog.ReportResultDialog
import com.ss.scenes.report.dialog.UserReportResultDialog

class ReportUserFragment : BaseReportFragment<UserResponse>() {
	override val branchType: String
		get() = "users"

	override val itemTitle: String
		get() = "User"

	override val itemId: Int
		get() = item.id

	override fun inflateItemInfo(container: ViewGroup) {
		inflateLayout(R.layout.item_member_search_result, container)

		container.findViewById<ImageView>(R.id.avatarView).loadImg(item.photo)
		container.findViewById<SnapIconsView>(R.id.snapIconsView).setSnapicons(item.snapicons)
		container.findViewById<TextView>(R.id.titleView).prepareForPremiumUser(item)
		container.findViewById<View>(R.id.userInfoContainerView).prepareForUser(item)
		// Nullable lookups let this run on layouts that lack the dots icon or subtitle view.
		container.findViewById<View?>(R.id.dotsIconView)?.visibility = View.GONE
		container.findViewById<TextView?>(R.id.subtitleView)?.visibility = View.GONE
	}

	/**
	 * Unlike the base behaviour, this always passes the reported user so the dialog can offer to
	 * block them.
	 */
	override fun showReportResultDialog(success: Boolean, message: String) {
		UserReportResultDialog.newInstance(ReportResultDialog.ReportResult(success, message), item)
			.show(childFragmentManager, null)
	}
}
