/*
 * Shows artists in a list whose content switches between two sections, all artists and favorite
 * artists, on top of ArtistsRecyclerView. getAvailableSections pairs each ItemsType with a request
 * lambda, and reqFunc runs the lambda whose type equals selectedSectionType. Each lambda reads the
 * inherited page, query and sorters when it runs, so it always uses the current paging and filter
 * state. The view model comes from the hosting fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.data.ArtistsSwitchableViewModel
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.common.model.ItemsType

class ArtistsSwitchableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ArtistsRecyclerView(context, attrs, defStyleAttr) {

    init {
        // Turns on switching between sections for this list.
        switchableMode = ItemsListWrapperView.SwitchableMode.DEFAULT
    }

    /**
     * Builds a new list on every call, and each section's lambda captures this view.
     */
    override fun getAvailableSections(): List<ItemsListWrapperView.SwitchableSection> {
            return listOf(
                ItemsListWrapperView.SwitchableSection(
                    ItemsType.Artists,
                    {
                        // The mapper returns the loaded list unchanged, because the response items
                        // are already ArtistResponse.
                        defaultReqFunc(
                            { BackendManager.getArtists(page, query = query, sorters = sorters) },
                            { data: List<ArtistResponse> -> data })
                    }
                ),
                ItemsListWrapperView.SwitchableSection(
                    ItemsType.FavoriteArtists,
                    {
                        defaultReqFunc(
                            {
                                // Needs a logged-in user: Pref.user!! throws if it is null when
                                // the favorites section is requested.
                                BackendManager.getFavoriteArtists(
                                    page,
                                    query = query,
                                    sorters = sorters,
                                    userId = Pref.user!!.id,
                                    isCurrentUser = isCurrentUser
                                )
                            },
                            { data: List<ArtistResponse> -> data })
                    }
                )
            )
        }

    override fun reqFunc() {
        // If no section matches selectedSectionType, nothing is requested and the list stays as it
        // is.
        getAvailableSections().firstOrNull { it.itemsType == selectedSectionType }?.requestAction?.invoke()
    }

    override fun provideViewModel(fragment: Fragment?): ArtistsSwitchableViewModel? {
        // A null fragment gives null; otherwise the view model is scoped to that fragment, so
        // repeat calls share one instance.
        return fragment?.let { ViewModelProviders.of(it)[ArtistsSwitchableViewModel::class.java] }
    }
}
