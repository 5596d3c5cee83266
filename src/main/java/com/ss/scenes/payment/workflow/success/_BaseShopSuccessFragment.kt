/*
 * Shared success screen for the shop workflow. Once BaseShopFragment's initContents has run, it
 * starts the pulse animation, fills the title, subtitle and button from values that subclasses
 * override, and wires the button to onNextPressed.
 */
package com.ss.scenes.payment.workflow.success

import android.widget.TextView

import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.extensions.showOrHide
import com.ss.scenes.payment.workflow.BaseShopFragment

abstract class _BaseShopSuccessFragment : BaseShopFragment() {

    override val hasNavigationButtons get() = false
    override fun getLayoutRes(): Int = R.layout.fragment_shop_success

    val shopSuccessPulseView get() = view?.findViewById<PulseView>(R.id.shopSuccessPulseView)
    val shopSuccessTitle get() = view?.findViewById<TextView>(R.id.shopSuccessTitle)
    val shopSuccessSubTitle get() = view?.findViewById<TextView>(R.id.shopSuccessSubTitle)
    val shopSuccessButton get() = view?.findViewById<TextView>(R.id.shopSuccessButton)

    open val successTitle: String? = null
    /**
     * Both default to null; subclasses override them with getters, so their values are computed
     * when initUI reads them.
     */
    open val successSubTitle: String? = null

    override fun initContents() {
        super.initContents()

        // Set up views
        initUI()
    }

    protected open fun initUI() {
        // Pulse view
        shopSuccessPulseView?.startPulse()

        // Set texts
        shopSuccessTitle?.text = successTitle
        // A null subtitle hides its view, so subclasses without one show only the title.
        shopSuccessSubTitle?.showOrHide(successSubTitle != null)
        shopSuccessSubTitle?.text = successSubTitle
        shopSuccessButton?.text = getNextButtonText()

        // Next button
        shopSuccessButton?.onClick { onNextPressed() }
    }
}
