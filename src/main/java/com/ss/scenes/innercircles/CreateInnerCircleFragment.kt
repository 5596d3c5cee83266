/*
 * A form for creating an inner circle, with a title, a description, four switches and a list of
 * picked members. initContents wires the add-member and post buttons, then starts the member list
 * empty. Each user picked from the bottom panel is appended to the list's local items, and the
 * list is rebuilt. Searches in that panel send their text through prepareSearchQuery. Posting
 * reads the form into InnerCircleData, splits the members by admin flag, calls the backend, and on
 * success shows the reply message and leaves the screen.
 */
package com.ss.scenes.innercircles

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.createInnerCircle
import com.ss.common.backend.api.InnerCircleData
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.layout.DetailsSwitchView
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.InnerCircleUsersRecyclerView
import com.ss.scenes.base.rv.widget.UserPickerRecyclerView

open class CreateInnerCircleFragment : BaseMainFragment() {

    companion object {
        /**
         * Queries shorter than this are passed to the search manager as its minimum length, next
         * to Constants.SEARCH_DELAY.
         */
        private val SEARCH_MIN_LENGTH = 3
    }

    /**
     * Query formatting goes to the fragment's open prepareSearchQuery, so a subclass override also
     * changes what this manager sends.
     */
    protected val membersSearchManager = object : SuggestionsSearchManager(Constants.SEARCH_DELAY, SEARCH_MIN_LENGTH) {
        override fun prepareSearchQuery(query: String) = this@CreateInnerCircleFragment.prepareSearchQuery(query)
    }

    /**
     * These views are looked up on every access, so each one is null while no view exists; that is
     * why every use goes through ?.
     */
    val createCircleAddMemberButton get() = view?.findViewById<View>(R.id.createCircleAddMemberButton)
    val createCirclePost get() = view?.findViewById<Button>(R.id.createCirclePost)
    val deleteCircleButton get() = view?.findViewById<View>(R.id.deleteCircleButton)

    val createCircleSelectedMembers get() = view?.findViewById<InnerCircleUsersRecyclerView>(R.id.createCircleSelectedMembers)

    val createCircleTitle get() = view?.findViewById<EditText>(R.id.createCircleTitle)
    val createCircleDescription get() = view?.findViewById<EditText>(R.id.createCircleDescription)

    val createCircleRecordingsToggle get() = view?.findViewById<DetailsSwitchView>(R.id.createCircleRecordingsToggle)
    val createCirclePlaylistToggle get() = view?.findViewById<DetailsSwitchView>(R.id.createCirclePlaylistToggle)
    val createCircleMessageBoardToggle get() = view?.findViewById<DetailsSwitchView>(R.id.createCircleMessageBoardToggle)
    val createCircleMembersToggle get() = view?.findViewById<DetailsSwitchView>(R.id.createCircleMembersToggle)

    override fun getLayoutRes() = R.layout.fragment_create_inner_circle
    override fun getToolbarTitleRes() = R.string.create_new_inner_circle
    override fun getToolbarColor() = R.color.ss_blue_really_dark

    override fun initContents() {
        initUI()
        initMembersUI()
    }

    protected open fun initMembersUI() {
        refreshMembersUI(listOf())
    }

    open fun initUI() {

        createCircleAddMemberButton?.onClick {
            addMemberAction()
        }
        createCirclePost?.onClick {
            hideKeyboard()
            onPostAction()
        }

        deleteCircleButton?.visibility = View.GONE

    }

    protected open fun addMemberAction() {
        // The picked user comes back through addNewMember.
        showLocalAddMemberBottomPanel(null, membersSearchManager, UserPickerRecyclerView.PickerMode.IC_MEMBERS_LOCAL, this::addNewMember)
    }

    protected fun addNewMember(item: UserResponse) {
        // The current list is copied and checked with contains, so picking the same user twice
        // leaves the list unchanged and skips the rebuild.
        val oldMembers = createCircleSelectedMembers?.localItems?.toMutableList() ?: mutableListOf()
        if(oldMembers.contains(item).not()) {
            oldMembers.add(item)
            refreshMembersUI(oldMembers)
        }
    }

    /**
     * Every change rebuilds the whole list: picker and local-item modes, the new items, a vertical
     * layout with no height limit, then start with the fragment's rvInfo.
     */
    private fun refreshMembersUI(members: List<UserResponse>) {
        createCircleSelectedMembers?.apply {
            isPickerMode = true
            isLocalItemsMode = true
            localItems = members
            initRecyclerView(Constants.VERT, heightLimit = false)
            start(this@CreateInnerCircleFragment.rvInfo)
        }
    }

    protected open fun prepareSearchQuery(memberName: String): String {
        // Escape the name so it cannot break out of the JSON string value
        val escapedName = memberName.replace("\\", "\\\\").replace("\"", "\\\"")
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; for example a"b becomes {"screen_name": "a\"b"}.
        return "{\"screen_name\": \"$escapedName\"}"
    }

    protected open fun onPostAction() {
        tryToCreateInnerCircle()
    }

    protected fun prepareInnerCircleData(): InnerCircleData? {
        val title = createCircleTitle?.text?.toString()
        val description = createCircleDescription?.text?.toString()
        val members = createCircleSelectedMembers?.localItems ?: emptyList()

        // The old error is cleared first, so a title that is now filled in no longer shows it.
        createCircleTitle?.error = null

        if (title.isNullOrBlank()) {
            createCircleTitle?.error = getString(R.string.error_field_required)
            createCircleTitle?.requestFocus()
            return null
        }

        // A switch missing from the layout counts as off.
        val shareRecordings = createCircleRecordingsToggle?.isChecked ?: false
        val playlistToggle = createCirclePlaylistToggle?.isChecked ?: false
        val messageBoardToggle = createCircleMessageBoardToggle?.isChecked ?: false
        val privateMembersToggle = createCircleMembersToggle?.isChecked ?: false

        return InnerCircleData(title!!, description!!, members, shareRecordings, playlistToggle, messageBoardToggle, privateMembersToggle, shareRecordings)
    }

    /**
     * True for up to 50 characters: 50 passes, 51 fails.
     */
    private fun validateTitleLength(status: String): Boolean {
        return status.length <= 50
    }

    private fun tryToCreateInnerCircle() {
        // When the title check fails, the error is already on the field and nothing is sent.
        val data = prepareInnerCircleData() ?: return

        // Regular members and admins are sent to the backend separately
        val remoteIds = data.members.filter { it.admin != true }
        // Only admin == true counts as an admin, so a member with admin null or false goes to
        // remoteIds; [A admin, B null] gives remote [B] and admin [A].
        val adminIds = data.members.filter { it.admin == true }

        // The progress indicator is shown here and hidden in both the success and the error
        // callback.
        showOrHideProgress(true)
        // The members switch is inverted before sending, so when it is checked the backend
        // receives false for that argument.
        subscriptions.add(
                BackendManager.createInnerCircle(data.title, data.description, data.messageBoardToggle, data.playlistToggle, !data.privateMembersToggle, data.shareRecordings, remoteIds, adminIds)
                        .subscribe({
                            showOrHideProgress(false)
                            alert(it.message.toString())
                            onMembersAdded()
                        }, {
                            showOrHideProgress(false)
                            it.printStackTrace()
                            alert(it.localizedMessage)
                        })
        )
    }

    /**
     * Success leaves the form by forcing back navigation on the activity held in rvInfo.
     */
    private fun onMembersAdded() {
        rvInfo.activity.forceBackPressed()
    }

}
