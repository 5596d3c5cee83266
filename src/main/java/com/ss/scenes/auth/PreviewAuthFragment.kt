/*
 * Shows the auth preview screen: a pager whose pages come from PreviewPagerAdapter, plus login and
 * signup buttons that each ask the host AuthActivity to switch to a new LoginFragment or
 * SignupFragment. The view getters look the views up again on each call and return null while the
 * fragment has no view.
 */
package com.ss.scenes.auth

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.AuthActivity
import com.ss.scenes.auth.adapter.PreviewPagerAdapter
import com.ss.scenes.base.BaseAuthFragment

class PreviewAuthFragment : BaseAuthFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_auth_preview

    fun getPreviewViewPager(): ViewPager? = view?.findViewById(R.id.previewViewPager)
    fun getLoginButton(): View? = view?.findViewById(R.id.loginButton)
    fun getSignupButton(): View? = view?.findViewById(R.id.signupButton)

    override fun getStatusBarColorRes(): Int = R.color.ss_cornflower

    override fun initContents() {
        getPreviewViewPager()?.apply {
            // The child fragment manager makes the pager's page fragments nested inside this
            // fragment, so they follow its lifecycle.
            adapter = PreviewPagerAdapter(childFragmentManager)
        }
        getLoginButton()?.apply {
            onClick {
                (activity as AuthActivity).gotoFragment(LoginFragment())
            }
        }
        getSignupButton()?.apply {
            onClick {
                (activity as AuthActivity).gotoFragment(SignupFragment())
            }
        }
    }
}
