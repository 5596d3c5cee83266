/*
 * Final signup screen. Both its button and the back action open the main activity, and onBack
 * returns true to report the back press as handled.
 */
package com.ss.scenes.auth

import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.scenes.base.BaseAuthFragment

class SignupSuccessFragment : BaseAuthFragment() {

    override fun getLayoutRes() = R.layout.fragment_auth_success

    override fun initContents() {
        successButton?.onClick {
            authActivity.openMainActivity()
        }
    }

    val successButton get() = view?.findViewById<View>(R.id.successButton)

    override fun onBack(): Boolean {
        authActivity.openMainActivity()
        return true
    }

}
