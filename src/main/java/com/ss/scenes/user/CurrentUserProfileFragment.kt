/*
 * Shows the signed-in user's own profile on top of the base profile screen, replacing the actions
 * for other users with edit controls. newInstance builds the fragment only when Pref holds a user,
 * and passes that user as its argument. initContents runs the base setup and then reveals the edit
 * button. initUserStatus shows either the status text or a gray prompt, and a tap opens the status
 * bottom panel. That panel's success callback writes the new status into user and runs
 * initUserStatus again to redraw.
 */
package com.ss.scenes.user

import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.loadTint
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class CurrentUserProfileFragment : UserProfileFragment() {

    companion object {
        /**
         * Returns null when no user is stored, so callers must handle a missing fragment; the
         * stored user goes into the arguments as a serializable under "arg_user".
         */
        fun newInstance(rvInfoInherited: _BaseRecyclerView.RVInfo? = null): UserProfileFragment? {
            val user = Pref.user
            if (user == null) {
                return null
            }

            val result = CurrentUserProfileFragment()
            result.rvInfoInherited = rvInfoInherited
            val args = Bundle(1)
            args.putSerializable("arg_user", user)

            result.arguments = args

            return result
        }
    }

    /**
     * Looked up again on every access from the current view, so it is null before the view exists
     * or after it is gone.
     */
    val userEditButton: View?
        get() = view?.findViewById(R.id.userEditButton)


    override fun initContents() {
        super.initContents()

        initUserInfoContent()
    }


    private fun initUserInfoContent() {
        //show user edit button
        userEditButton?.visibility = View.VISIBLE
        userEditButton?.onClick {
            val targetFragment = EditUserProfileFragment()
            this@CurrentUserProfileFragment.rvInfo.activity.gotoFragment(targetFragment)
        }
        //hide other users buttons
        userActionsPanel?.visibility = View.GONE
    }

    override fun initUserStatus() {
        val status = user?.status

        userSnapButton?.visibility = View.GONE

        userStatusContainer?.visibility = View.VISIBLE

        val userStatus = status
        val isEmpty = userStatus.isNullOrBlank()
        // A null or blank status shows the prompt string instead; the !! is reached only when
        // isEmpty is false, so userStatus is non-null there.
        val text: CharSequence = if (isEmpty) getStringFromApp(R.string.set_status_message) else userStatus!!
        userStatusView?.text = text
        // Text and edit icon share one color: gray for the prompt, white for a real status.
        userStatusView?.setTextColor(getColorFromApp(if (isEmpty) R.color.ss_gray_light_space else R.color.ss_white))

        userEditStatusButton?.visibility = View.VISIBLE
        userEditStatusButton?.loadTint(if (isEmpty) R.color.ss_gray_light_space else R.color.ss_white)

        userStatusContainer?.onClick {
            showStatusInputDialog()
        }

    }

    private fun showStatusInputDialog() {
        val status = user?.status
        showSetStatusBottomPanel(status) {
            // Stores the saved status on the fragment's user and then reapplies the text, colors
            // and click handler for it.
            user?.status = it
            initUserStatus()
        }
    }
}
