/*
 * Shows one of four switchable lists: owned, member-of and admin-of inner circles, and invites.
 * Each section pairs a paged backend request, an adapter factory and a default sort JSON. The
 * current selectedSectionType picks the section that defSorter, createAdapter and reqFunc use, and
 * getAvailableSections builds a fresh section list on every call. The view model is scoped to the
 * given fragment, so a null fragment yields no view model.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getAdminOfInnerCircles
import com.ss.common.backend.getInvites
import com.ss.common.backend.getMemberOfInnerCircles
import com.ss.common.backend.getOwnedInnerCircles
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.InviteResponse
import com.ss.common.backend.api._BaseUnitResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.InnerCirclesSwitchableViewModel
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.adapters.InnerCirclesDelegateAdapter
import com.ss.scenes.base.rv.adapters.InvitesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.common.model.ItemsType

open class InnerCirclesSwitchableRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    _BaseRecyclerView<_BaseUnitResponse>(context, attrs, defStyleAttr) {

    init {
        switchableMode = ItemsListWrapperView.SwitchableMode.EXPANDED
    }

    /**
     * Null when no section matches selectedSectionType; otherwise that section's sort JSON, e.g.
     * selecting Invites gives created_at DESC while any of the three circle sections gives
     * updated_at DESC.
     */
    override val defSorter get() = getAvailableSections().firstOrNull { it.itemsType == selectedSectionType }?.defaultSorter

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<_BaseUnitResponse>? =
        if (fragment != null) ViewModelProviders.of(fragment).get(InnerCirclesSwitchableViewModel::class.java) else null

    override fun getAvailableSections() = listOf(
        ItemsListWrapperView.SwitchableSection(
            ItemsType.OwnedInnerCircles,
            {
                // page, query and sorters are read when this lambda runs, not when the section
                // list is built, so each request sends the current paging and filter state; the
                // second lambda only casts the typed list to the base response list.
                defaultReqFunc(
                    { BackendManager.getOwnedInnerCircles(page, query = query, sorters = sorters) },
                    { data: List<InnerCircleResponse> -> data as List<_BaseUnitResponse> })
            },
            {
                // Uses the horizontal member loading row when isHorz() is true and the vertical
                // one otherwise; the cast lets the circle delegate adapter bind
                // InnerCircleResponse items.
                _BaseAdapter(this, InnerCirclesDelegateAdapter(this as _BaseRecyclerView<InnerCircleResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)
            },
            "{\"updated_at\": \"DESC\"}"
        ),
        ItemsListWrapperView.SwitchableSection(
            ItemsType.MemberOfInnerCircles,
            {
                defaultReqFunc(
                    { BackendManager.getMemberOfInnerCircles(page, query = query, sorters = sorters) },
                    { data: List<InnerCircleResponse> -> data as List<_BaseUnitResponse> })
            },
            {
                _BaseAdapter(this, InnerCirclesDelegateAdapter(this as _BaseRecyclerView<InnerCircleResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)
            },
            "{\"updated_at\": \"DESC\"}"
        ),
        ItemsListWrapperView.SwitchableSection(
            ItemsType.AdminOfInnerCircles,
            {
                defaultReqFunc(
                    { BackendManager.getAdminOfInnerCircles(page, query = query, sorters = sorters) },
                    { data: List<InnerCircleResponse> -> data as List<_BaseUnitResponse> })
            },
            {
                _BaseAdapter(this, InnerCirclesDelegateAdapter(this as _BaseRecyclerView<InnerCircleResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)
            },
            "{\"updated_at\": \"DESC\"}"
        ),
        ItemsListWrapperView.SwitchableSection(
            ItemsType.Invites,
            {
                // Unlike the three circle sections, this one fetches InviteResponse items and
                // binds them through InvitesDelegateAdapter, with its own cast to match.
                defaultReqFunc(
                    { BackendManager.getInvites(page, query = query, sorters = sorters) },
                    { data: List<InviteResponse> -> data as List<_BaseUnitResponse> })
            },
            {
                _BaseAdapter(this, InvitesDelegateAdapter(this as _BaseRecyclerView<InviteResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)
            },
            "{\"created_at\":\"DESC\"}"
        )
    )

    /**
     * Throws when selectedSectionType matches no section or that section has no adapter action,
     * unlike defSorter and reqFunc, which quietly return null or do nothing.
     */
    override fun createAdapter(): _BaseAdapter<*> = getAvailableSections().first { it.itemsType == selectedSectionType }.getAdapterAction!!.invoke()

    /**
     * Does nothing when no section matches selectedSectionType or the matching section has a null
     * request action; otherwise runs that section's request.
     */
    override fun reqFunc() {
        getAvailableSections().firstOrNull { section -> section.itemsType == selectedSectionType }?.requestAction?.invoke()
    }
}
