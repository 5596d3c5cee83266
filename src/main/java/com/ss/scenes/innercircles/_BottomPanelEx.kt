package com.ss.scenes.innercircles

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.BackendManager
import com.ss.common.backend.addAdminsToInnerCircle
import com.ss.common.backend.addMemberToInnerCircle
import com.ss.common.backend.addRecordingToPlaylist
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.ShopProductRestrictionType
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.showOrHide
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.RecordingPickerRecyclerView
import com.ss.scenes.base.rv.widget.UserPickerRecyclerView

/**
 * Shows a bottom panel for search and adding a new member to the [innerCircle]
 *
 * @param innerCircle current [InnerCircleResponse]
 * @param searchManager [SuggestionsSearchManager] used for searching for members
 * @param onAddedAction action to execute after the member is added
 */
fun BaseMainFragment.showAddMemberBottomPanel(
    innerCircle: InnerCircleResponse,
    searchManager: SuggestionsSearchManager,
    onAddedAction: (() -> Unit)? = null
) {
    // The panel call can return null, and then nothing is wired: no search is attached and no
    // click handler is set.
    rvInfo.activity.showOrHideBottomPanel(
        true,
        true,
        panelType = BottomPanelType.InnerCircleUserPicker
    )?.let { root ->
        val input = root.findViewById<EditText>(R.id.circle_bottom_suggestions_input)
        val rv = root.findViewById<UserPickerRecyclerView>(R.id.circle_bottom_suggestions_rv)
        val invite = root.findViewById<View>(R.id.circle_bottom_invite)

        // The picker gets its circle id and mode before the search manager is attached, so both
        // are set by the time the list is bound.
        rv.itemId = innerCircle.id
        rv.pickerMode = UserPickerRecyclerView.PickerMode.IC_MEMBERS

        // Attach manager to views
        searchManager.attachToViews(input, rv, rvInfo)

        // Handle onAdd/Invite click action
        invite.onClick {
            val user = rv.selectedItem
            // With no selection, only a prompt is shown and no request is sent.
            if (user == null) {
                alert(R.string.select_member_to_add)
                return@onClick
            }

            // Progress is shown before the request and hidden in both the success and error
            // branches, so it never stays on screen.
            showOrHideProgress(true)
            // The subscription is kept in the fragment's subscriptions rather than dropped.
            subscriptions.add(BackendManager.addMemberToInnerCircle(innerCircle.id, user)
                .subscribe(
                    { res ->
                        showOrHideProgress(false)
                        alert(res.message)
                        // The caller's action runs before the search is cleared, and only on
                        // success.
                        onAddedAction?.invoke()
                        // The search is cleared only on success; after an error, the query and
                        // selection stay in place for a retry.
                        searchManager.clearSearch()
                    }, { err ->
                        showOrHideProgress(false)
                        err.printStackTrace()
                        // The error's localized message is shown to the user as-is.
                        alert(err.localizedMessage)
                    }
                ))
        }
    }
}

/**
 * Shows bottom panel for search and adding new admins to the [innerCircle]
 *
 * @param innerCircle current [InnerCircleResponse]
 * @param searchManager [SuggestionsSearchManager] used for searching for members
 * @param onAddedAction action to execute after the admin is added
 */
fun BaseMainFragment.showAddAdminsBottomPanel(
    innerCircle: InnerCircleResponse,
    searchManager: SuggestionsSearchManager,
    onAddedAction: (() -> Unit)? = null
) {
    rvInfo.activity.showOrHideBottomPanel(
        true,
        true,
        panelType = BottomPanelType.InnerCircleAdminsPicker
    )?.let { root ->
        val input = root.findViewById<EditText>(R.id.circle_bottom_suggestions_input)
        val rv = root.findViewById<UserPickerRecyclerView>(R.id.circle_bottom_suggestions_rv)
        val invite = root.findViewById<View>(R.id.circle_bottom_invite)

        rv.itemId = innerCircle.id
        rv.pickerMode = UserPickerRecyclerView.PickerMode.IC_ADMINS

        // Attach manager to views
        searchManager.attachToViews(input, rv, rvInfo)

        // Handle onAdd/Invite click action
        invite.onClick {
            val user = rv.selectedItem
            if (user == null) {
                alert(R.string.select_admin_to_add)
                return@onClick
            }

            showOrHideProgress(true)
            // The backend call takes a list of admins, so the single selection is wrapped in a
            // one-element list.
            subscriptions.add(BackendManager.addAdminsToInnerCircle(innerCircle.id, listOf(user))
                .subscribe(
                    { res ->
                        showOrHideProgress(false)
                        alert(res.message)
                        onAddedAction?.invoke()
                        searchManager.clearSearch()
                    }, { err ->
                        showOrHideProgress(false)
                        err.printStackTrace()
                        alert(err.localizedMessage)
                    }
                ))
        }
    }
}

/**
 * Shows bottom panel for search and picking a member that will be added to a local list
 *
 * @param innerCircle current [InnerCircleResponse]
 * @param searchManager [SuggestionsSearchManager] used for searching for members
 * @param pickerMode [UserPickerRecyclerView.PickerMode]
 * @param onSelectedAction action to execute with `selected` member as param
 */
fun BaseMainFragment.showLocalAddMemberBottomPanel(
    innerCircle: InnerCircleResponse?,
    searchManager: SuggestionsSearchManager,
    pickerMode: UserPickerRecyclerView.PickerMode,
    onSelectedAction: ((UserResponse) -> Unit)? = null
) {
    // The keyboard is hidden before the panel opens; the two server-backed circle panels do not do
    // this.
    hideKeyboard()
    rvInfo.activity.showOrHideBottomPanel(
        true,
        true,
        panelType = BottomPanelType.InnerCircleUserPicker
    )?.let { root ->
        val input = root.findViewById<EditText>(R.id.circle_bottom_suggestions_input)
        val rv = root.findViewById<UserPickerRecyclerView>(R.id.circle_bottom_suggestions_rv)
        val invite = root.findViewById<Button>(R.id.circle_bottom_invite)

        // The circle is optional here, so the picker's item id is null when no circle is given.
        rv.itemId = innerCircle?.id
        rv.pickerMode = pickerMode

        // Attach manager to views
        searchManager.attachToViews(input, rv, rvInfo)
        // The button text is set explicitly because this panel type is shared with the member
        // panel, which sends the request itself.
        invite.text = getStringFromApp(R.string.add_member)

        // Handle onAdd click action
        invite.onClick {
            val user = rv.selectedItem
            if (user == null) {
                alert(R.string.select_member_to_add)
                return@onClick
            }

            // Nothing is sent to the backend here; the picked user goes to the caller, and then
            // the search is cleared for the next pick.
            onSelectedAction?.invoke(user)
            searchManager.clearSearch()
        }
    }
}

/**
 * Shows bottom panel for search and picking a recipient for a purchase
 *
 * @param searchManager [SuggestionsSearchManager] used for searching for members
 * @param restrictionType [ShopProductRestrictionType]
 * @param onSelectedAction action to execute with `selected` member as param
 */
fun BaseMainFragment.showLocalAddRecipientBottomPanel(
    searchManager: SuggestionsSearchManager,
    restrictionType: ShopProductRestrictionType,
    onSelectedAction: ((UserResponse) -> Unit)? = null
) {
    hideKeyboard()
    rvInfo.activity.showOrHideBottomPanel(
        true,
        true,
        panelType = BottomPanelType.PurchaseRecipientPicker
    )?.let { root ->
        val subtitle = root.findViewById<View>(R.id.recipient_bottom_subtitle)
        val input = root.findViewById<EditText>(R.id.recipient_bottom_suggestions_input)
        val rv = root.findViewById<UserPickerRecyclerView>(R.id.recipient_bottom_suggestions_rv)
        val invite = root.findViewById<Button>(R.id.recipient_bottom_invite)

        // One restriction check decides both whether the subtitle is shown and which picker mode
        // is used, so the two always agree.
        subtitle.showOrHide(restrictionType.isProductWithRestriction)

        rv.pickerMode = if (restrictionType.isProductWithRestriction)
            UserPickerRecyclerView.PickerMode.RESTRICTED
        else UserPickerRecyclerView.PickerMode.DEFAULT

        // The restriction type is passed on as well as the mode, so the picker has the specific
        // type and not just the restricted flag.
        rv.restrictionType = restrictionType

        // Attach manager to views
        searchManager.attachToViews(input, rv, rvInfo)

        // Handle onAdd click action
        invite.onClick {
            val user = rv.selectedItem
            if (user == null) {
                alert(R.string.select_recipient_for_purchase)
                return@onClick
            }

            // Only the picked user is passed on; the restriction type set on the picker is not
            // passed to the caller.
            onSelectedAction?.invoke(user)
            searchManager.clearSearch()
        }
    }
}

/**
 * Shows bottom panel for search and adding a recording to the [playlist]
 *
 * @param playlist current [PlaylistResponse]
 * @param searchManager [SuggestionsSearchManager] used for searching for recordings
 * @param onSelectedAction action to execute after the recording is added
 */
fun BaseMainFragment.showAddRecordingBottomPanel(
    playlist: PlaylistResponse,
    searchManager: SuggestionsSearchManager,
    onSelectedAction: (() -> Unit)? = null
) {
    hideKeyboard()
    // This shares its panel type and view ids with the local recording picker, and differs only in
    // what the button does.
    rvInfo.activity.showOrHideBottomPanel(
        true,
        true,
        panelType = BottomPanelType.PlaylistRecordingPicker
    )?.let { root ->
        val input = root.findViewById<EditText>(R.id.playlist_bottom_suggestions_input)
        val rv = root.findViewById<RecordingPickerRecyclerView>(R.id.playlist_bottom_suggestions_rv)
        val add = root.findViewById<Button>(R.id.playlist_bottom_add)

        // Attach manager to views
        searchManager.attachToViews(input, rv, rvInfo)

        // Handle onAdd click action
        add.onClick {
            val rec = rv.selectedItem
            if (rec == null) {
                alert(R.string.select_recording_to_add)
                return@onClick
            }

            showOrHideProgress(true)
            // Only the recording's id is sent, together with the playlist id.
            subscriptions.add(BackendManager.addRecordingToPlaylist(playlist.id, rec.id)
                .subscribe(
                    { res ->
                        showOrHideProgress(false)
                        alert(res.message)
                        onSelectedAction?.invoke()
                        searchManager.clearSearch()
                    }, { err ->
                        showOrHideProgress(false)
                        err.printStackTrace()
                        alert(err.localizedMessage)
                    }
                ))
        }
    }
}

/**
 * Shows bottom panel for search and picking a recording
 *
 * @param searchManager [SuggestionsSearchManager] used for searching for recordings
 * @param onSelectedAction action to execute with `selected` recording as param
 */
fun BaseMainFragment.showLocalAddRecordingBottomPanel(
    searchManager: SuggestionsSearchManager,
    onSelectedAction: ((RecordingResponse) -> Unit)? = null
) {
    hideKeyboard()
    rvInfo.activity.showOrHideBottomPanel(
        true,
        true,
        panelType = BottomPanelType.PlaylistRecordingPicker
    )?.let { root ->
        val input = root.findViewById<EditText>(R.id.playlist_bottom_suggestions_input)
        val rv = root.findViewById<RecordingPickerRecyclerView>(R.id.playlist_bottom_suggestions_rv)
        val add = root.findViewById<Button>(R.id.playlist_bottom_add)

        // Attach manager to views
        searchManager.attachToViews(input, rv, rvInfo)

        // Handle onAdd click action
        add.onClick {
            val rec = rv.selectedItem
            if (rec == null) {
                alert(R.string.select_recording_to_add)
                return@onClick
            }

            // The picked recording is passed to the caller and is not added to any playlist here.
            onSelectedAction?.invoke(rec)
            searchManager.clearSearch()
        }
    }
}
