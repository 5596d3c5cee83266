/*
 * Lets a user's inner circles switch between two sections, typed OwnedInnerCircles and
 * MemberOfInnerCircles. Each SwitchableSection bundles a request lambda, an adapter factory and a
 * default sort by updated_at descending. The inherited InnerCirclesSwitchableRecyclerView works
 * out when each section's lambdas are used. The two sections differ only in which backend call
 * fetches their pages.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getInnerCircles
import com.ss.common.backend.getSharedInnerCircles
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.adapters.InnerCirclesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.common.model.ItemsType

class UserInnerCirclesSwitchableRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : InnerCirclesSwitchableRecyclerView(context, attrs, defStyleAttr) {
    /**
     * Both request lambdas read page, sorters, query and userId only when they run, so each fetch
     * uses the view's state at that moment.
     */
    override fun getAvailableSections(): List<ItemsListWrapperView.SwitchableSection> = listOf(
            ItemsListWrapperView.SwitchableSection(
                    ItemsType.OwnedInnerCircles,
                    { defaultReqFunc({ BackendManager.getInnerCircles(page = page, sorters = sorters, query = query, userId = userId) }, { it }) },
                    {
                        // This is built inside the factory lambda, so isHorz() is checked when the
                        // adapter is created. A horizontal view gets the members loading row, and
                        // any other view gets the vertical one. The delegate adapter receives this
                        // view typed as _BaseRecyclerView<InnerCircleResponse>.
                        _BaseAdapter(
                                this@UserInnerCirclesSwitchableRecyclerView,
                                contentDelegateAdapter = InnerCirclesDelegateAdapter(this@UserInnerCirclesSwitchableRecyclerView as _BaseRecyclerView<InnerCircleResponse>),
                                loadingRes = if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)
                    }, defaultSorter = "{\"updated_at\": \"DESC\"}"),
            ItemsListWrapperView.SwitchableSection(
                    ItemsType.MemberOfInnerCircles,
                    { defaultReqFunc({ BackendManager.getSharedInnerCircles(page = page, sorters = sorters, query = query, userId = userId) }, { it }) },
                    {
                        // This is the same adapter setup as the owned section; only the request
                        // above differs, because it calls getSharedInnerCircles.
                        _BaseAdapter(
                                this@UserInnerCirclesSwitchableRecyclerView,
                                contentDelegateAdapter = InnerCirclesDelegateAdapter(this@UserInnerCirclesSwitchableRecyclerView as _BaseRecyclerView<InnerCircleResponse>),
                                loadingRes = if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)
                    }, defaultSorter = "{\"updated_at\": \"DESC\"}")
    )
}
