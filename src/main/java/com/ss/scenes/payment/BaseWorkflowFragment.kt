/*
 * Hosts a multi-step flow whose screens are nested fragments in the child fragment manager, inside
 * a container id supplied by the subclass. It listens for back-stack changes only between onStart
 * and onStop. On each change, a top fragment that is a BaseMainFragment is handed to
 * prepareWorkflowFragment and then told it is in the foreground. gotoNestedFragment pops as
 * requested, notifies the outgoing screen and pushes the new one. onBack removes one nested screen
 * but keeps the first one.
 */
package com.ss.scenes.payment

import androidx.fragment.app.FragmentManager

import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.extensions.takeIf
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.FragmentTransitionListener
import com.ss.scenes.payment.workflow.BaseShopFragment

abstract class BaseWorkflowFragment : BaseMainFragment(), FragmentManager.OnBackStackChangedListener {

    override fun onBackStackChanged() {
        foregroundNestedFragment()?.let { fragment ->
            if ( fragment is BaseMainFragment ) {
                prepareWorkflowFragment(fragment)
                fragment.onForeground()
            }
        }
    }

    abstract fun prepareWorkflowFragment(fragment: BaseMainFragment)


    override fun onStart() {
        super.onStart()
        childFragmentManager.run {
            // The listener is removed before it is added, so a repeated onStart does not register
            // it twice.
            removeOnBackStackChangedListener(this@BaseWorkflowFragment)
            addOnBackStackChangedListener(this@BaseWorkflowFragment)
        }
    }

    override fun onStop() {
        childFragmentManager.removeOnBackStackChangedListener(this)
        super.onStop()
    }

    fun foregroundNestedFragment() = childFragmentManager.findFragmentById(fragmentsContainerId)
    
    open fun gotoNestedFragment(fragment: BaseShopFragment, popCount: Int = 0, isToAdd: Boolean = false) {
        popNestedBackStack(popCount = popCount)
        // Running pending transactions makes the pop take effect first. That way onFragmentExit
        // reaches the fragment that will really be covered.
        childFragmentManager.executePendingTransactions()
        (foregroundNestedFragment() as? FragmentTransitionListener)?.onFragmentExit()
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // A popCount of -1, which clears the whole stack, skips the slide animation; 0 or more
        // slides the new screen in from the right.
        if (popCount >= 0) fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        if ( !isToAdd ) fragmentTransaction.replace(fragmentsContainerId, fragment)
        else fragmentTransaction.add(fragmentsContainerId, fragment)
        // Every nested screen is pushed onto the back stack, so onBack and popNestedBackStack can
        // remove it later.
        fragmentTransaction.addToBackStack("")
        fragmentTransaction.commit()

    }

    fun popNestedBackStack(popCount: Int = 1, isToClose: Boolean = false): Boolean {
        if (popCount == 0) return true
        // With isToClose the floor is 1, so a single remaining entry returns false; otherwise only
        // an empty stack does.
        if (childFragmentManager.backStackEntryCount <= (1.takeIf { isToClose } ?: 0)) return false
        // -1 pops the whole nested back stack
        val entryIndex = if (popCount == -1) 0 else Math.max(0, childFragmentManager.backStackEntryCount - popCount)
        val backStackEntryAt = childFragmentManager.getBackStackEntryAt(entryIndex)
        try {
            childFragmentManager.popBackStack(backStackEntryAt.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            // When popping fails, the result tells the caller only whether a close was requested.
            return isToClose
        }

        return true
    }

    override fun onBack(): Boolean {
        logd("childFragmentManager", "${childFragmentManager.backStackEntryCount}}")
        // Returning false at one entry or fewer lets the caller handle back itself, for example by
        // leaving the flow.
        if (childFragmentManager.backStackEntryCount <= 1)
            return false
        popNestedBackStack(1)
        return true
    }

    abstract val fragmentsContainerId: Int
}
