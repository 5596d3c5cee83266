package com.ss.common.backend

import com.ss.activities.base.BaseActivity
import com.ss.scenes.setting.MaintenanceModeFragment

/**
 * Opens the maintenance screen unless the activity's fragment state is already saved.
 */
internal class LaunchMaintenanceScreenAction(private val activity: BaseActivity)
        : () -> Unit {

    override fun invoke() {
        // Once the fragment state is saved, the maintenance screen is not shown at all.
        if (activity.supportFragmentManager.isStateSaved) return
        activity.gotoFragment(
                MaintenanceModeFragment())
    }
}
