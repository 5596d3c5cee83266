/*
 * Keeps the list behaviour of RecordingsRecyclerView and overrides only where its data comes from:
 * a ProfileRecordingsViewModel taken from the given fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ProfileRecordingsViewModel

class ProfileRecordingsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? {
        return if (fragment != null)
            // Repeated calls with the same fragment get the same stored
            // ProfileRecordingsViewModel; a null fragment yields no view model at all.
            ViewModelProviders.of(fragment).get(ProfileRecordingsViewModel::class.java)
        else null
    }
}
