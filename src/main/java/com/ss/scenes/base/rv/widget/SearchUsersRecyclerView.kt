/*
 * A users list view whose rows come from a SearchUsersViewModel tied to the host fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.api.UserResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SearchUsersViewModel

class SearchUsersRecyclerView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = 0) : UsersRecyclerView(context, attributeSet, defStyle) {

  /**
   * Without a fragment this returns null; ViewModelProviders keeps one instance per fragment, so
   * repeated calls share the same search state.
   */
  override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? =
    fragment?.let { ViewModelProviders.of(it).get(SearchUsersViewModel::class.java) }

}
