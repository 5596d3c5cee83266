/*
 * Shows membership benefits from a local list rather than a backend request, adding the whole list
 * to the adapter once.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.MembershipBenefit
import com.ss.scenes.base.rv.adapters.MembershipBenefitsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class MembershipBenefitsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<MembershipBenefit>(context, attrs, defStyleAttr) {

    /**
     * Horizontal layout uses the genre loading row; vertical uses the generic one.
     */
    override fun createAdapter() = _BaseAdapter(this, MembershipBenefitsDelegateAdapter(this), if (isHorz()) R.layout.item_loading_horz_genres else R.layout.item_loading_vert)

    override fun reqFunc() {
        // The flag is set before adding, so repeated load calls add nothing and never duplicate
        // items; a null list still marks the view loaded.
        if (fullyLoaded) return
        fullyLoaded = true

        localItems?.let { localItems -> adapter?.addItems(localItems) }
    }

}
