/*
 * Lists a user's duets and jams on top of DuetsRecyclerView, sorted newest first unless told
 * otherwise, and is open for subclassing.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.UserDuetsAndJamsViewModel

open class UserDuetsAndJamsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : DuetsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * The default sort is a JSON object string ordering by created_at descending, so the newest
     * recordings come first.
     */
    override val defSorter: String?
        get() = "{\"created_at\":\"DESC\"}"

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.let { ViewModelProviders.of(it).get(UserDuetsAndJamsViewModel::class.java) }

    /**
     * Unlike the lists that are not tied to a user, this request also passes userId, which is read
     * when the lambda runs.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getUserDuetsAndJams(page = page, sorters = sorters, query = query, userId = userId) }, { it })
}
