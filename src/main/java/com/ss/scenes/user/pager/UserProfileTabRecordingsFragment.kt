/*
 * Shows a user's recordings on a profile tab as a detailed vertical list capped at 10 items and
 * sorted by the recent sorter by default. A "see more" tap opens a full list fragment for the same
 * user that keeps the tab's current sorter. initContents configures the list first and then sets
 * its title from the user's recording count, and refreshUserUI can run again later to update that
 * title. The list view is looked up from the fragment's view on each access, so it is null until
 * the view exists, and every use guards against that.
 */
package com.ss.scenes.user.pager

import android.view.View
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.RecordingsRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabRecordingsFragment : BaseUserProfileTabFragment() {

	override fun getLayoutRes(): Int = R.layout.fragment_user_profile_tab_recordings

	override fun initContents() {
		initRVs()
		refreshUserUI()
	}

	private fun initRVs() {
		// The value is copied to a local so that start and the see-more lambda both use the same
		// instance.
		val rvInfo = rvInfo
		rvUserTabRecordings?.apply {
			this.isDetailedUI = true
			(this as ItemsListWrapperView).configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
			initRecyclerView(Constants.VERT, countLimit = 10, heightLimit = false, userId = user.id)
			start(rvInfo)
			onSeeMoreClick {
				rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
						itemsType = ItemsType.UserRecordings,
						title = "${user.screen_name} - Recordings",
						sortersList = SorterUtils.getDefaultSorters(),
						selectedSorter = this.selectedSorter,
						userId = user.id,
						isSearchEnabled = false
				), rvInfo))
			}
			noItemsText = getString(R.string.items_list_user_has_no_recordings, user.screen_name)
		}
	}

	override fun refreshUserUI() {
		// Missing stats count as zero, so the title reads a count of 0 rather than being left
		// unset.
		val recordingsCount = user.stats?.recordings ?: 0
		rvUserTabRecordings?.itemsListTitle = App.context.getString(R.string.recordings_count, recordingsCount)
	}

	val rvUserTabRecordings: RecordingsRecyclerView?
		get() = view?.findViewById(R.id.rvUserTabRecordings)

}
