/*
 * Models a user record from the backend, mostly with nullable fields, and derives display and form
 * values from it. The status helpers turn the online flag into a string, drawable or resource id
 * through App.context. The bio helpers read and write gender and date of birth, falling back to 1
 * January 1900 when dob is null. updateProfile merges a notification payload into a copy, keeping
 * the current value wherever the payload field is null.
 */
package com.ss.common.backend.api

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.ss.App
import com.ss.R
import com.ss.common.Pref
import com.ss.common.share.Shareable
import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * As a data class it supplies the copy used by updateProfile, and its equals and hashCode cover
 * every constructor field, so changing any var field changes equality.
 */
data class UserResponse(val id: Int,
                        var name: String?,
                        val screen_name: String?, var email: String?,
                        val level: Int?,
                        val popularity: String?,
                        val points: Int?,
                        val credits: Int?,
                        var active: Boolean?,
                        /**Date of birth. date == null means 1900/Jan/1**/
                        var dob: Date?,
                        var gender: String?,
                        var bio: String?,
                        val photo: String?,
                        val cover: String?,
                        val trial_ends_at: Date?,
                        val last_login: Date?,
                        val gold: Boolean?,
                        var notified: Boolean?,
                        var country: String?,
                        var settings: UserSettingsResponse?,
                        var status: String?,
                        var admin: Boolean?,
                        val stats: UserStatsResponse?,
                        val username_tag: UserTagResponse?,
                        var online: Boolean?,
                        var has_recurring_subscription: Boolean?,
                        var has_unread_messages: Boolean?,
                        /**[Boolean] indicates that current user blacklisted by this user or not*/
                        var isRemovedFrom: Boolean?,
                        val trinkets: Map<String, Int?>?,
                        val snapicons: Map<String, Int?>?,
                        val colors: UserProfileColorsResponse?,
                        val created_at: Date?,
                        val updated_at: Date?,
                        var card_brand: String?,
                        var card_last_four: String?,
                        val subscription_ends_at: Date?,
                        val socials: ArrayList<SocialResponse>?,
                       var favorited:Boolean?):
    _BaseUnitResponse, Shareable,
    Serializable
{
    // Returns the constant 75 without reading any field.
    fun percent(): Float = 75f

    //region Statuses
    fun statusString() :String = if (online == false) App.context.getString(R.string.away) else App.context.getString(R.string.online)
    // Only online == false means away; both null and true show the online status.
    fun statusDrawable() :Drawable? =  if (online == false) ContextCompat.getDrawable(App.context,R.drawable.ic_status_away) else ContextCompat.getDrawable(App.context,R.drawable.ic_status_online)
    // Gives the drawable id itself, for callers that take a resource id rather than a Drawable.
    fun statusDrawableResource() :Int =  if (online == false)  R.drawable.ic_status_away else  R.drawable.ic_status_online
    //endregion

    //region Bio
    /**
     * Sets the gender when [sel] is not -1 (0 = male, otherwise female) and returns [sel].
     * Otherwise returns
     * * 0 if male
     * * 1 if female or unknown
     * */
    fun gender(sel:Int = -1):Int
    {
        // Any sel other than -1 or 0, for example 5, stores "F" and returns 5 unchanged.
        if (sel !=-1) { gender = if (sel==0) "M" else "F";return sel }
        // Only an exact "M" maps to 0; "m", "F" and null all give 1.
        if (gender != null && gender!!.contentEquals("M")) return 0
        else return 1
    }
    // getInstance starts from the current moment and set keeps its time of day; month is
    // zero-based, so dob(2000, 0, 15) stores 15 January 2000.
    fun dob(year:Int,month:Int,dayOfMonth:Int) { val c = Calendar.getInstance(); c.set(year,month,dayOfMonth);dob = c.time }
    /**
     *  @return default if null [1900]
     **/
    fun year():Int    {       if (dob==null) return 1900; val c = Calendar.getInstance(); c.time = dob!!; return c[Calendar.YEAR]    }
    /**
     *  @return default if null [Jan]
     **/
    fun month():Int    {       if (dob==null) return 0; val c = Calendar.getInstance(); c.time = dob!!; return c[Calendar.MONTH]    }
    /**
     *  @return default if null [1]
     **/
    fun day():Int    {       if (dob==null) return 1; val c = Calendar.getInstance(); c.time = dob!!; return c[Calendar.DAY_OF_MONTH]    }

    //endregion


    fun isPremium(): Boolean {
        // A null gold counts as not premium.
        return gold ?: false
    }

    fun getThumbnail(): String? {
        // The cover wins over the photo; the result is null only when both are null.
        return cover ?: photo
    }

    /**
     * Whether this is the signed-in user.
     */
    fun isCurrent():Boolean
    {
        // If no user is stored, this returns false.
        val current = Pref.user
        return current != null && id == current.id
    }

    // Only gold == true allows it; null gives false.
    fun canBeAdmin() = gold == true

    /**
     * Returns a copy with the profile fields present in [user] applied.
     */
    fun updateProfile(user: UserNotificationResponse?):UserResponse
    {
        // A null payload returns this same instance, not a copy.
        if (user == null) return this
        // Each field falls back with ?:, so a payload can never clear a stored value to null.
        val credits = user.credits ?: this.credits
        val gold = user.gold ?: this.gold
        val username_tag = user.username_tag ?: this.username_tag
        val has_recurring_subscription = user.has_recurring_subscription ?: this.has_recurring_subscription
        val trinkets = user.trinkets ?: this.trinkets
        val snapicons = user.snapicons ?: this.snapicons
        val colors = user.colors ?: this.colors
        // copy is shallow, so maps, settings and other nested objects stay shared with the
        // original.
        val updated =  this.copy(credits = credits,
            gold = gold,
            username_tag = username_tag,
            has_recurring_subscription = has_recurring_subscription,
            trinkets = trinkets,
            snapicons = snapicons,
            colors = colors)
        // Only these seven fields can change; name, online and all the others carry over as they
        // are.
        return updated
    }
}
