/*
 * Lists recordings from the snappenins endpoint, one page per request, with state held in a
 * SnappeninsViewModel scoped to the hosting fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SnappeninsViewModel

class SnappeninsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * With no fragment, no view model is created and null is returned.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? =
        fragment?.let { ViewModelProviders.of(it).get(SnappeninsViewModel::class.java) }

    override fun reqFunc() {
        defaultReqFunc(
            {
                BackendManager
                    .getSnappenins(page)
            },
            {
                // Identity mapping: the fetched page is used as is.
                it
            }
        )
    }
}
