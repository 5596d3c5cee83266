/*
 * Keeps the app's persisted settings and session data in one singleton, with each property
 * delegated to PreferenceHolder storage and falling back to its declared default when nothing is
 * stored. Object-valued fields such as user, userSettings and recorderPreferences are stored as
 * JSON through the Gson that configureApp hands to PreferenceHolder, together with the context.
 * Login data moves in and out as a unit through prepareUserCredentials and
 * loadFromUserCredentials, and reset clears the session.
 */
package com.ss.common

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.marcinmoskala.kotlinpreferences.PreferenceHolder
import com.ss.common.backend.api.GooglePendingHistoryPurchase
import com.ss.common.backend.api.LatencyResponse
import com.ss.common.backend.api.SocialResponse
import com.ss.common.backend.api.UrlLevel
import com.ss.common.backend.api.UserCredentialsInfo
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.backend.payment.GoogleBillingPendingPurchasesManager
import com.ss.common.utils.DateConverter
import com.ss.scenes.recorder.base.LyricsColors
import com.ss.scenes.recorder.base.RecorderPreferences
import java.util.Date

object Pref : PreferenceHolder() {

    /**
     * Derived rather than stored: false when userSettings is null or its notifications value is
     * not true.
     */
    val enablePushNotifications
        get() = userSettings?.notifications == true
    
    // Hold basic user info for autologin
    var remember by bindToPreferenceField(false) 
    var token by bindToPreferenceFieldNullable<String>()
    var fcmToken by bindToPreferenceFieldNullable<String>() 
    var email by bindToPreferenceFieldNullable<String>()
    var password by bindToPreferenceFieldNullable<String>()
    var actualUserCredentials by bindToPreferenceFieldNullable<UserCredentialsInfo>()
    var lastUsedApiModel by bindToPreferenceFieldNullable<UrlLevel>()

    var disablePause by bindToPreferenceField(false)
    var shareRecordingID by bindToPreferenceField(false)
    var micMonitoringDisabled by bindToPreferenceField(false)
    /**
     * Defaults to true, and reset puts it back to true rather than false.
     */
    var alpha1FeaturesDisabled by bindToPreferenceField(true)
    var loadFromTakePhoto by bindToPreferenceField(false)
    var lastPhotoUrl by bindToPreferenceFieldNullable<String>()
    var recordSyncDefault by bindToPreferenceField(0)
    var recordMicVolumeDefault by bindToPreferenceField(1f)
    var defaultLatency by bindToPreferenceFieldNullable<LatencyResponse?>()
    var recorderCameraEnabled by bindToPreferenceField(true)

    /**
     * Fields not listed here, such as lastUsedApiModel, pendingPurchases, recorderPreferences and
     * isNightModeEnabled, keep their stored values. It also clears the billing manager's purchase
     * history.
     */
    fun reset() {
        remember = false
        token = null
        email = null
        password = null
        actualUserCredentials = null
        disablePause = false
        user = null
        userSettings = null
        socials = null
        micMonitoringDisabled = false
        alpha1FeaturesDisabled = true
        wasContestEulaDisplayed = false
        fcmToken = null
        lastPhotoUrl = null
        GoogleBillingPendingPurchasesManager.getInstance().clearHistory()
    }

    /**
     * Snapshot of the five stored login fields. loadFromUserCredentials writes the same fields
     * back, with userProfile mapping to user.
     */
    fun prepareUserCredentials(): UserCredentialsInfo {
        return UserCredentialsInfo(
            email,
            password,
            token,
            user,
            userSettings
        )
    }

    /**
     * Each assignment writes to preferences, so a null in info overwrites the stored value.
     */
    fun loadFromUserCredentials(info: UserCredentialsInfo) {
        email = info.email
        password = info.password
        token = info.token
        user = info.userProfile
        userSettings = info.userSettings
    }

    var user by bindToPreferenceFieldNullable<UserResponse?>()

    /**
     * An empty list is returned while nothing has been stored.
     */
    var pendingPurchases by bindToPreferenceField<List<GooglePendingHistoryPurchase>>(listOf())

    var userSettings by bindToPreferenceFieldNullable<UserSettingsResponse?>()

    var socials by bindToPreferenceFieldNullable<ArrayList<SocialResponse>?>()

    var isVideoRecorderInPnPMode by bindToPreferenceField(false)
    var isVideoRecorderWithFPSAdjustment by bindToPreferenceField(false)
    var isVideoRecorderWithCameraSizeAdjustment by bindToPreferenceField(false)

    // The stored value is written and read back through the getter
    var recorderPreferences: RecorderPreferences
        get() = _recorderPreferences
        set(value) {
            _recorderPreferences = value
        }
    private var _recorderPreferences by bindToPreferenceField(RecorderPreferences())


    // Auto play is only available to premium users
    var autoPlayEnabled: Boolean
        get() = _autoPlayEnabled && user?.isPremium() == true
        set(value) {
            // Stores the raw flag, while the getter masks it. Setting true for a user whose
            // isPremium() is false reads back false, and it reads true once user becomes premium.
            _autoPlayEnabled = value
        }
           
    /**
     * Defaults to true, so premium users get auto play until they turn it off.
     */
    private var _autoPlayEnabled by bindToPreferenceField(true)

    var lyricsColorsUpdated by bindToPreferenceField(LyricsColors.default)
    var isDarkCameraDialogShowed by bindToPreferenceField(false)
    var isNightModeEnabled by bindToPreferenceField(false)
    var wasContestEulaDisplayed by bindToPreferenceField(false)

    fun configureApp(context: Context) {
        val type = object : TypeToken<Date>() {}.type
        // PreferenceHolder is given the context before the Gson instance is built and set.
        PreferenceHolder.setContext(context)

        // The serializer and the deserializer are both registered for the Date type, and
        // setLenient lets Gson accept stored JSON that is not strictly well-formed.
        val gsonDateTimeFormat = GsonBuilder()
            .registerTypeAdapter(type, DateConverter.DateDeserializer())
            .registerTypeAdapter(type, DateConverter.DateSerializer())
            .setLenient()
            .create()

        PreferenceHolder.setPreferencesGson(
            gsonDateTimeFormat
        )
    }

    /**
     * Has no body. Calling it only makes sure the Pref object has been initialized.
     */
    fun init() {}
}
