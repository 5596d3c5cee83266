/*
 * Lets a recordings list switch between two sections: recordings by favorite members and all
 * members' recordings. Each SwitchableSection pairs an ItemsType with its own request lambda.
 * reqFunc runs the lambda whose type matches selectedSectionType. Both lambdas go through
 * defaultReqFunc with the current page, sorters and query.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.UserRecordingsSwitchableViewModel
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.common.model.ItemsType

class UserRecordingsSwitchableRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Sets the switchable mode while the view is being constructed, before any request runs.
     */
    init {
        switchableMode = ItemsListWrapperView.SwitchableMode.DEFAULT
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.let {
        ViewModelProviders.of(it).get(UserRecordingsSwitchableViewModel::class.java)
    }

    /**
     * Builds a new list on each call. The lambdas read page, sorters, query and userId only when
     * they are invoked.
     */
    override fun getAvailableSections(): List<ItemsListWrapperView.SwitchableSection> = listOf(
            ItemsListWrapperView.SwitchableSection(
                    ItemsType.ByFavoriteMembersRecordings,
                    {
                        // Unlike the all-members section, this request passes no userId.
                        defaultReqFunc(
                                { BackendManager.getByFavoriteMembersRecordings(page, sorters = sorters, query = query) },
                                { it }
                        )
                    }
            ),
            ItemsListWrapperView.SwitchableSection(
                    ItemsType.AllMembersRecordings,
                    {
                        defaultReqFunc(
                                { BackendManager.getRecordings(page, sorters = sorters, query = query, userId = userId) },
                                { it }
                        )
                    }
            )
    )

    override fun reqFunc() {
        // If no section's type equals selectedSectionType, nothing is requested.
        getAvailableSections().firstOrNull { it.itemsType == selectedSectionType }?.requestAction?.invoke()
    }

}
