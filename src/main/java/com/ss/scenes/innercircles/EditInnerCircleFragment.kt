/*
 * Reuses the create-circle form to edit an existing inner circle passed in through fragment
 * arguments. newInstance stores the circle and a flag in the Bundle, and the innerCircle getter
 * reads the circle back on first use. initUI fills the inherited fields and toggles from it, and
 * initMembersUI points the member list at the circle's id. Saving goes through onPostAction to an
 * update call built from prepareInnerCircleData. The delete button, shown only to owners, confirms
 * in a dialog and then pops one or two screens depending on the flag.
 */
package com.ss.scenes.innercircles

import android.os.Bundle
import androidx.core.widget.NestedScrollView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.deleteInnerCircle
import com.ss.common.backend.updateInnerCircle
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.scenes.innercircles.dialog.InnerCircleDialogsManager
import com.suke.widget.SwitchButton

class EditInnerCircleFragment : CreateInnerCircleFragment() {
    /**
     * Cache for the circle from the arguments; stays null until innerCircle is first read.
     */
    private var _innerCircle: InnerCircleResponse? = null

    internal val isFromDetailsScreen by lazy { arguments?.getBoolean(ARG_IS_FROM_DETAILS_SCREEN) ?: false }

    private val innerCircle: InnerCircleResponse
        get() {
            // The cast is non-null, so a fragment built without ARG_INNER_CIRCLE throws here;
            // create it through newInstance.
            if (_innerCircle == null) {
                val extra = arguments?.getSerializable(ARG_INNER_CIRCLE)
                _innerCircle = extra as InnerCircleResponse
            }
            return _innerCircle!!
        }

    // Main container
    val createCircleScrollView: NestedScrollView?
        get() = view?.findViewById(R.id.createCircleScrollView)

    // ---------------------------------------------------------------------------------------

    override fun getToolbarTitle() = innerCircle.title

    override fun initUI() {
        // The parent sets up first, then the steps below overwrite its fields with the circle's
        // stored values.
        super.initUI()
        // Basic Info
        createCircleTitle?.setText(innerCircle.title)
        createCircleDescription?.setText(innerCircle.description)
        // Settings
        createCircleMessageBoardToggle?.apply {
            // The message board counts as enabled whenever the circle has a category id.
            isChecked = innerCircle.category_id != null
            // Only switching off a board that already exists asks for confirmation. The dialog's
            // callback sets the switch back on, which re-enters this listener with isChecked true
            // and so does nothing.
            onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { buttonView, isChecked ->
                if (!isChecked && innerCircle.category_id != null) {
                    // If "Message Board" toggle was initially ON and now it's OFF,
                    // then show "Remove Message Board" dialog
                    InnerCircleDialogsManager.showRemoveMessageBoardDialog(childFragmentManager,
                        innerCircle, {
                        // Keep the toggle ON
                        this@apply.isChecked = true
                    })
                }
            }
        }
        createCircleMembersToggle?.apply {
            // The meaning is inverted: ON means the members list is hidden. updateInnerCircle
            // negates it again before sending.
            isChecked = innerCircle.members_list_visible == false
            // TODO: Remove this line to enable the switch
            isToggleEnabled = false
        }
        createCircleRecordingsToggle?.isChecked = innerCircle.share_recordings == true
        createCirclePlaylistToggle?.isChecked = innerCircle.playlist_id != null
        // Delete Button
        deleteCircleButton?.apply {
            // A null owner flag hides the button, just like false.
            showOrHide(innerCircle.owner == true)
            onClick { showDeleteIcDialog() }
        }
        // Action button
        createCirclePost?.setText(R.string.save)
    }

    override fun initMembersUI() {
        createCircleSelectedMembers?.apply {
            createCircleScrollView?.let { wireScrollListener(it) }
            isPickerMode = true
            isLocalItemsMode = false
            // Setting a non-local mode with this circle's id makes the list show the circle's
            // members rather than locally picked ones.
            itemId = innerCircle.id
            initRecyclerView(Constants.VERT, 0, 0, false)
            start(this@EditInnerCircleFragment.rvInfo)
        }
    }

    // ---------------------------------------------------------------------------------------

    private fun showDeleteIcDialog() {
        InnerCircleDialogsManager.showDeleteDialog(childFragmentManager, innerCircle) {
            rvInfo.activity.showOrHideProgress(true)
            rvInfo.subscriptions.add(
                BackendManager.deleteInnerCircle(innerCircle.id)
                    .subscribe({ response ->
                        rvInfo.activity.showOrHideProgress(false)
                        alert(response.message)
                        // When opened from the details screen, that screen shows the circle that
                        // was just deleted, so two screens are popped instead of one.
                        if (isFromDetailsScreen) {
                            rvInfo.activity.forceBackPressed(2)
                        } else {
                            rvInfo.activity.forceBackPressed(1)
                        }
                    }, { e ->
                        rvInfo.activity.showOrHideProgress(false)
                        // On failure the progress indicator is cleared, and the user stays on this
                        // screen with the error message.
                        e.printStackTrace()
                        alert(e.localizedMessage)
                    })
            )
        }
    }

    override fun addMemberAction() {
        // Show InnerCircle Members Bottom Panel
        showAddMemberBottomPanel(innerCircle, membersSearchManager) {
            // The callback runs after members are added in the bottom panel and reloads the list
            // so they appear.
            refreshMembers()
        }
    }

    private fun refreshMembers() {
        createCircleSelectedMembers?.refreshContent(false)
    }

    // ---------------------------------------------------------------------------------------

    override fun onPostAction() {
        // Update Inner Circle
        updateInnerCircle()
    }

    private fun updateInnerCircle() {
        // Prepare data for REST call
        val data = prepareInnerCircleData() ?: return
        // Make REST call
        showOrHideProgress(true)
        subscriptions.add(
            BackendManager.updateInnerCircle(
                innerCircle.id,
                data.title,
                data.description,
                data.messageBoardToggle,
                data.playlistToggle,
                data.privateMembersToggle.not(),
                data.shareRecordings
            )
                .subscribe({ response ->
                    showOrHideProgress(false)
                    alert(response.message.toString())
                }, { e ->
                    showOrHideProgress(false)
                    e.printStackTrace()
                    alert(e.localizedMessage)
                })
        )
    }

    // ---------------------------------------------------------------------------------------

    override fun prepareSearchQuery(memberName: String) = memberName


    // ---------------------------------------------------------------------------------------

    companion object {
        // ---------------------------------------------------------------------------------------
        // Constants/Tags
        // ---------------------------------------------------------------------------------------
        private const val ARG_INNER_CIRCLE = "arg_inner_circle"
        private const val ARG_IS_FROM_DETAILS_SCREEN = "arg_is_from_details_screen"

        // ---------------------------------------------------------------------------------------
        // Get instance
        // ---------------------------------------------------------------------------------------

        fun newInstance(innerCircle: InnerCircleResponse, isFromDetailsScreen: Boolean = false) =
            EditInnerCircleFragment().apply {
                // Send the  Inner Circle model
                arguments = Bundle(2).apply {
                    // Passing the circle through putSerializable requires InnerCircleResponse to
                    // be Serializable. The getter above reads it back with getSerializable.
                    putSerializable(ARG_INNER_CIRCLE, innerCircle)
                    putBoolean(ARG_IS_FROM_DETAILS_SCREEN, isFromDetailsScreen)
                }
            }

    }

}
