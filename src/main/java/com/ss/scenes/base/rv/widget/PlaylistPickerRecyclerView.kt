/*
 * A playlists list with isMyPlaylists and isPickerMode set in init, before any loading, and with
 * no view model.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment

import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.data.BaseViewModel

class PlaylistPickerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : PlaylistsRecyclerView(context, attrs, defStyleAttr) {

    init {
        isMyPlaylists = true
        isPickerMode = true
    }

    /**
     * Never supplies a view model, even when a fragment is given.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PlaylistResponse>? = null

}
