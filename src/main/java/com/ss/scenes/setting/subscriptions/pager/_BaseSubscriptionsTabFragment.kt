/*
 * Base tab fragment; refreshUI does nothing unless a tab overrides it.
 */
package com.ss.scenes.setting.subscriptions.pager

import com.ss.scenes.base.BaseMainFragment

abstract class _BaseSubscriptionsTabFragment : BaseMainFragment() {

    open fun refreshUI() {

    }
}
