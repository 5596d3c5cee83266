/*
 * Lists users to pick from and chooses how each page is requested from pickerMode. DEFAULT,
 * RESTRICTED and IC_MEMBERS_LOCAL reuse the request inherited from UsersRecyclerView. IC_MEMBERS
 * and IC_ADMINS call inner-circle lookups through defaultReqFunc with the current itemId, page and
 * query. provideViewModel returns null for any fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ShopProductRestrictionType
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.lookupForInnerCircleMembers
import com.ss.common.backend.lookupForInnerCircleNewMembers
import com.ss.common.data.BaseViewModel

class UserPickerRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : UsersRecyclerView(context, attrs, defStyleAttr) {

    var hasSelectedUI = true
    /**
     * Read on every reqFunc call, so changing it changes the request used by the next page load.
     */
    var pickerMode: PickerMode = PickerMode.DEFAULT

    var restrictionType: ShopProductRestrictionType = ShopProductRestrictionType.NONE

    override fun reqFunc() {
        when (pickerMode) {
            PickerMode.RESTRICTED,
            PickerMode.IC_MEMBERS_LOCAL,
            PickerMode.DEFAULT -> {
                // These three modes share the inherited request unchanged, and return ends the
                // call right after it.
                super.reqFunc()
                return
            }
            // itemId!! and query!! throw if either is null, so both must be set before this mode
            // requests a page. The { it } mapper passes the response on unchanged.
            PickerMode.IC_MEMBERS -> defaultReqFunc(
                    {
                        BackendManager
                                .lookupForInnerCircleNewMembers(
                                        itemId!!,
                                        page,
                                        query = query!!
                                )
                    },
                    { it }
            )
            // Same lookup arguments as IC_MEMBERS, on the circle's own members with isGold = true:
            // only gold members are offered as admins.
            PickerMode.IC_ADMINS -> defaultReqFunc(
                    {
                        BackendManager
                                .lookupForInnerCircleMembers(
                                        itemId!!,
                                        page,
                                        query = query!!,
                                        isGold = true
                                )
                    },
                    { it }
            )
        }
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? = null

    /**
     * Only IC_MEMBERS and IC_ADMINS get their own request in reqFunc. The other three modes behave
     * the same there.
     */
    enum class PickerMode {
        DEFAULT,
        RESTRICTED,
        IC_MEMBERS_LOCAL,
        IC_MEMBERS,
        IC_ADMINS
    }

}
