/*
 * Shows and edits the signed-in user's settings screen and routes to the related sub-screens, the
 * shop and the account-deletion dialogs. Account switches and the profile-visibility picker write
 * into localSettings, a working copy that reaches the server only when save is pressed; the saved
 * response then replaces Pref.userSettings. The recorder and autoplay switches write straight to
 * Pref properties, so they take effect without saving. A refresh reloads the user from the
 * backend, replaces localSettings and rebinds every control, because those bindings hold
 * references to the old localSettings object.
 */
package com.ss.scenes.setting

import android.view.View
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.backend.api.ProfileVisibility
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getAppBuildVersion
import com.ss.common.layout.DetailsSwitchView
import com.ss.scenes.base.AccountDeletedListener
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.InfoPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.blocking.BlockedUsersFragment
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.profile.dialog.ProfileDialogsManager
import com.ss.scenes.setting.subscriptions.SettingsSubscriptionsFragment
import kotlin.reflect.KMutableProperty0
import com.suke.widget.SwitchButton

class SettingsFragment : BaseMainFragment(), AccountDeletedListener {

    override fun getLayoutRes() = R.layout.fragment_settings

    /**
     * Edits go to a copy rather than to the object read from Pref.userSettings; with no stored
     * settings, the defaults of UserSettingsResponse() are used.
     */
    private var localSettings = Pref.userSettings?.copy() ?: UserSettingsResponse()

    /**
     * Each getter looks the view up on every access and returns null while the fragment has no
     * view, so every use below goes through ?. and quietly does nothing then.
     */
    val settingsLyrics get() = view?.findViewById<View>(R.id.settingsLyrics)
    val settingsSubscriptions get() = view?.findViewById<View>(R.id.settingsSubscriptions)
    val settingsChangeEmail get() = view?.findViewById<View>(R.id.settingsChangeEmail)
    val settingsChangePassword get() = view?.findViewById<View>(R.id.settingsChangePassword)
    val settingsPrivacyPolicy get() = view?.findViewById<View>(R.id.settingsPrivacyPolicy)
    val settingsBlockedMembers get() = view?.findViewById<View>(R.id.settingsBlockedMembers)
    val settingsNotifications get() = view?.findViewById<View>(R.id.settingsNotifications)

    val saveSettingsPost get() = view?.findViewById<View>(R.id.saveSettingsPost)
    val deleteUserButton get() = view?.findViewById<View>(R.id.deleteUserButton)
    val settingsAppVersion get() = view?.findViewById<TextView>(R.id.settingsAppVersion)

    val settingsProfileVisibilityRV get() = view?.findViewById<InfoPickerRecyclerView>(R.id.settingsProfileVisibilityRV)
    val featuredOnSwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.featuredOnSwitchView)
    val achievementsProgramSwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.achievementsProgramSwitchView)
    val enableNotificationsSwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.enableNotificationsSwitchView)
    val favoritesPrivacySwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.favoritesPrivacySwitchView)
    val appearOfflineSwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.appearOfflineSwitchView)
    val familyFilterSwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.familyFilterSwitchView)
    val recorderFPSAdjustmentSwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.recorderFPSAdjustmentSwitchView)
    val recorderCameraAdjustmentSwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.recorderCameraAdjustmentSwitchView)
    val enableAutoPlaySwitchView get() = view?.findViewById<DetailsSwitchView>(R.id.enableAutoPlaySwitchView)

    val settingsRecorderSection get() = view?.findViewById<View>(R.id.settingsRecorderSection)
    val settingsRecorderTunesRV get() = view?.findViewById<InfoPickerRecyclerView>(R.id.settingsRecorderTunesRV)
    val settingsRecorderPresetsRV get() = view?.findViewById<InfoPickerRecyclerView>(R.id.settingsRecorderPresetsRV)
    val settingsRecorderCRFsRV get() = view?.findViewById<InfoPickerRecyclerView>(R.id.settingsRecorderCRFsRV)
    val settingsRecorderSyncPresetsRV get() = view?.findViewById<InfoPickerRecyclerView>(R.id.settingsRecorderSyncPresetsRV)

    override fun refreshData() {
        loadSettings()
    }

    /**
     * Binds current values first, then wires navigation and actions; each gotoFragment call goes
     * through the hosting activity held in rvInfo.
     */
    override fun initContents() {
        initSettingsInfoUI()

        settingsLyrics?.onClick {
            rvInfo.activity.gotoFragment(SettingsLyricsFragment())
        }
        settingsSubscriptions?.onClick {
            rvInfo.activity.gotoFragment(SettingsSubscriptionsFragment())
        }
        settingsChangeEmail?.onClick {
            rvInfo.activity.gotoFragment(SettingUpdateEmailFragment())
        }
        settingsChangePassword?.onClick {
            rvInfo.activity.gotoFragment(SettingsPasswordFragment())
        }
        settingsPrivacyPolicy?.onClick {
            PaymentDialogsManager.showPrivacyPolicyDialog(childFragmentManager) {}
        }
        settingsBlockedMembers?.onClick {
            rvInfo.activity.gotoFragment(BlockedUsersFragment())
        }
        settingsNotifications?.onClick {
        }

        saveSettingsPost?.onClick { onSaveClicked() }
        deleteUserButton?.onClick { onDeleteAccountClicked() }

        // The build version is formatted into the app_version_template string resource.
        settingsAppVersion?.text = getString(R.string.app_version_template, getAppBuildVersion().toString())
    }

    private fun initSettingsInfoUI() {
        // The visibility picker lists every ProfileVisibility value and preselects the one whose
        // isPublic equals profile_visibility; if none matches, for example when profile_visibility
        // is null, nothing is selected.
        settingsProfileVisibilityRV?.apply {
            val items = ProfileVisibility.values().toList()
            localItems = items
            val visibility = items.firstOrNull { it.isPublic == localSettings.profile_visibility }
            selectedItem = visibility
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
                override fun onItemSelected(item: InfoSpinnerItem) {
                    // Only the working copy changes here; the server sees it after onSaveClicked.
                    localSettings.profile_visibility = (item as ProfileVisibility).isPublic
                }
            }
            initRecyclerView(Constants.HORZ)
            start(this@SettingsFragment.rvInfo)
        }

        // These are references bound to the current localSettings instance, so after loadSettings
        // replaces it this method must run again or the switches would keep writing into the
        // discarded object.
        initSwitchNullable(featuredOnSwitchView, localSettings::featured_on)
        initSwitchNullable(achievementsProgramSwitchView, localSettings::achievements)
        initSwitchNullable(enableNotificationsSwitchView, localSettings::notifications)
        initSwitchNullable(favoritesPrivacySwitchView, localSettings::public_favorites)
        initSwitchNullable(appearOfflineSwitchView, localSettings::appear_offline)
        initSwitchNullable(familyFilterSwitchView, localSettings::filter_offensive)
        // Unlike the switches above, these write to Pref as soon as they are toggled and need no
        // save.
        initSwitch(recorderFPSAdjustmentSwitchView, Pref::isVideoRecorderWithFPSAdjustment)
        initSwitch(recorderCameraAdjustmentSwitchView, Pref::isVideoRecorderWithCameraSizeAdjustment)

        initSwitchPremium(enableAutoPlaySwitchView, Pref::autoPlayEnabled)

        initRecorderPreferences()
    }

    private fun initRecorderPreferences() {
        Pref.recorderPreferences
        // The recorder tuning section is kept hidden
        settingsRecorderSection?.visibility = View.GONE
    }

    /**
     * A null value is shown as unchecked, and any toggle writes a non-null true or false back.
     */
    private fun initSwitchNullable(view: DetailsSwitchView?, field: KMutableProperty0<Boolean?>) {
        view?.apply {
            isChecked = field.get() == true
            onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { _, isChecked -> field.set(isChecked) }
        }
    }

    private fun initSwitch(view: DetailsSwitchView?, field: KMutableProperty0<Boolean>) {
        view?.apply {
            isChecked = field.get()
            onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { _, isChecked -> field.set(isChecked) }
        }
    }

    /**
     * Premium users write the new value straight through. For others, switching on opens the
     * gold-membership error dialog instead of saving; both dialog callbacks turn the switch back
     * off, and the second also opens the shop on the membership category. Switching off as a
     * non-premium user matches neither branch, so the stored value is left as it was.
     */
    private fun initSwitchPremium(view: DetailsSwitchView?, field: KMutableProperty0<Boolean>) {
        view?.apply {
            isChecked = field.get()
            onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { _, checked ->
                if (Pref.user?.isPremium() == true) {
                    field.set(checked)
                } else if (checked) {
                    PaymentDialogsManager.showNonGoldErrorDialog(
                        PaymentDialogsManager.GoldErrorType.ENABLE_AUTOPLAY,
                        childFragmentManager,
                        { isChecked = false },
                        {
                            isChecked = false
                            this@SettingsFragment.rvInfo.activity.gotoFragment(
                                ShopFragment.newInstance(ShopCategoryType.MEMBERSHIP)
                            )
                        }
                    )
                }
            }
        }
    }

    override fun getToolbarTitleRes(): Int? {
        return R.string.settings_purchases
    }

    /**
     * Sends the whole working copy. On success Pref.userSettings takes response.user?.settings,
     * which is null when the response has no user, while localSettings keeps the edited values. On
     * failure the error message is shown and the edits stay in localSettings, so pressing save
     * again resends them; the progress indicator is hidden on both paths.
     */
    private fun onSaveClicked() {
        rvInfo.activity.showOrHideProgress(true)
        // Adding the request to subscriptions ties it to the fragment's subscription set rather
        // than leaving it unowned.
        subscriptions.add(BackendManager.saveSettings(localSettings)
            .subscribe(
                { response ->
                    alert("Saved Successfully!")
                    Pref.userSettings = response.user?.settings
                    rvInfo.activity.showOrHideProgress(false)
                },
                {
                    it.printStackTrace()
                    alert(it.localizedMessage)
                    rvInfo.activity.showOrHideProgress(false)
                }
            ))
    }

    /**
     * This fragment implements AccountDeletedListener; its two overrides below handle the outcome
     * of a deletion attempt.
     */
    private fun onDeleteAccountClicked() {
        ProfileDialogsManager.showDeleteAccountDialog(childFragmentManager)
    }

    /**
     * Logout only happens when the host is a MainActivity; under any other activity the safe cast
     * yields null and nothing happens.
     */
    override fun onAccountDeleted() {
        (rvInfo.activity as? MainActivity)?.logoutAction(accountDeleted = true)
    }

    override fun onDeleteAccountActiveSubscriptionError() {
        ProfileDialogsManager.showDeleteAccountActiveSubErrorDialog(childFragmentManager)
    }

    /**
     * Runs on refreshData. On success the user and settings are stored in Pref and localSettings
     * is replaced by the server settings (defaults if absent), so any unsaved switch changes are
     * dropped before the UI is rebound. On failure the UI is rebound to the existing localSettings
     * and the error message is shown.
     */
    private fun loadSettings() {
        showOrHideProgress(true)
        subscriptions.add(BackendManager.getUserInfo().subscribe(
            { response ->
                showOrHideProgress(false)
                Pref.user = response
                Pref.userSettings = response.settings
                localSettings = response.settings ?: UserSettingsResponse()
                initSettingsInfoUI()
            },
            {
                showOrHideProgress(false)
                initSettingsInfoUI()
                it.printStackTrace()
                alert(it.localizedMessage)
            }
        ))
    }
}
