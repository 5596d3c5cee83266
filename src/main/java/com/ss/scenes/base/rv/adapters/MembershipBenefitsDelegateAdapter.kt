/*
 * Shows membership benefits as list rows, using an adapter that supplies the
 * item_membership_benefit layout and a holder that writes each benefit's title into the row.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.MembershipBenefit
import com.ss.common.extensions.inflate
import com.ss.scenes.base.rv.widget.MembershipBenefitsRecyclerView

class MembershipBenefitsDelegateAdapter(rv: MembershipBenefitsRecyclerView)
    : _BaseDelegateAdapter<MembershipBenefit>(rv) {

    override val layoutRes: Int
        get() = R.layout.item_membership_benefit

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<MembershipBenefit> {
        return TurnsViewHolder(parent)
    }

    inner class TurnsViewHolder(parent: ViewGroup)
        : _BaseTurnsViewHolder<MembershipBenefit>(parent.inflate(layoutRes)) {

        override fun bind(item: MembershipBenefit) {
            with(itemView) {

                // The nullable cast means a layout without this view leaves the row blank instead
                // of throwing.
                val titleView = findViewById(R.id.membershipBenefitTitle) as TextView?
                titleView?.text = item.title
            }
        }
    }
}
