/*
 * Pages recently played recordings from the backend into a RecordingsRecyclerView, with state kept
 * in a RecentlyPlayedViewModel tied to the fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.RecentlyPlayedViewModel

open class RecentlyPlayedRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? =
            fragment?.let { ViewModelProviders.of(fragment).get(RecentlyPlayedViewModel::class.java) }

    /**
     * Only the page number is sent. The mapper replaces each response element with its item field,
     * giving the RecordingResponse list this view holds.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getRecentlyPlayed(page) }, { it.map { it.item } })

}
