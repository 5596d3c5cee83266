/*
 * Posts Android notifications for push messages and in-app messages, and turns push data into
 * NotificationAction items the app acts on. Channels are re-registered before every post, and the
 * channel and sound are chosen from whether the current activity allows sound and whether the push
 * names the bundled ding. Data entries whose key equals a NotificationActionType action become
 * actions. tryToNotifyApp applies profile updates or login-as-user from them before handing them
 * to MainActivity. parseNotificationAction maps an action list to the fragment to open, and both
 * posting paths stop early when Pref.enablePushNotifications is off.
 */
package com.ss.common.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runOnUiThread
import com.ss.App
import com.ss.R
import com.ss.activities.SplashActivity
import com.ss.activities.base.BaseActivity
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import com.ss.common.backend.api.LoginAsUserNotificationResponse
import com.ss.common.backend.api.UserNotificationResponse
import com.ss.common.extensions.getColorFromApp
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.contests.ContestsFragment
import com.ss.scenes.innercircles.InnerCirclesFragment
import com.ss.scenes.messageboard.MessageBoardsFragment
import com.ss.scenes.messages.PrivateMessagesFragment
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.player.PlayerFragment
import com.ss.scenes.user.UserProfileFragment

object NotificationsUtils {
    private const val DEF_NOTIFICATION_ID = 54684

    /**
     * On Android O and later a channel's sound is fixed once created, so the three channels
     * (system sound, bundled ding, silent) are how sound gets chosen per notification.
     */
    private const val CHANNEL_ID = "SingsnapNotificationsChannel"
    private const val SOUND_CHANNEL_ID = "SingsnapNotificationsChannelSound"
    private const val MUTE_CHANNEL_ID = "SingsnapNotificationsChannelMute"

    /**
     * IDs that clearChannels deletes; while the array is empty that call deletes nothing.
     */
    private val deprecatedChannels = arrayOf<String>()

    fun clearChannels(context: Context) {
        deleteChannel(context, *deprecatedChannels)
    }

    fun registerChannels(context: Context) {
        // Points at the bundled ding raw resource by its resource id; only SOUND_CHANNEL_ID uses
        // this URI.
        val sound = Uri.parse("android.resource://com.ss.singsnap/${R.raw.singsnap_ding}")
        registerChannel(CHANNEL_ID, "Default", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), context)
        registerChannel(SOUND_CHANNEL_ID, "SingSnap Sound", sound, context)
        registerChannel(MUTE_CHANNEL_ID, "Muted", null, context)
    }

    /**
     * Does nothing below Android O; each ID is deleted in its own try so one failure does not stop
     * the rest.
     */
    private fun deleteChannel(context: Context, vararg channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            channelId.forEach {
                try {
                    notificationManager?.deleteNotificationChannel(it)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
    }
    }

    /**
     * Below Android O this is a no-op and the builder's own setSound decides the sound; on O and
     * later a null soundUri gives a silent channel.
     */
    private fun registerChannel(channelId: String, channelName: String, soundUri: Uri?, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            if (soundUri != null) {
                channel.setSound(soundUri, audioAttributes)
            } else {
                channel.setSound(null, null)
            }
            channel.enableVibration(true)
            channel.enableLights(true)

            // Creating a channel whose ID already exists does not change its sound, so the
            // repeated calls from the posting methods only ensure it exists.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.createNotificationChannel(channel)
    }
    }

    /**
     * Pairs the type with a null payload, which showNotification turns into the action key mapped
     * to an empty string in the launch intent.
     */
    fun showNotificationWithAction(context: Context, message: String, notificationActionType: NotificationActionType) {
        showNotification(context, message, notificationActionType to null)
    }

    private fun showNotification(context: Context, message: String, notificationAction: Pair<NotificationActionType, String?>? = null) {
        if (!Pref.enablePushNotifications) return
        val notificationSoundAllowed = isNotificationSoundAllowed()
        val id = getUniqueId()
        // If newIntent with the action map yields null, it falls back to a plain launch intent, as
        // it also does when no action is given.
        val openAppIntent = notificationAction?.let { action ->
            SplashActivity.newIntent(context, mapOf(action.first.action to (action.second ?: "")))
                ?: SplashActivity.newIntent(context)
    } ?: SplashActivity.newIntent(context)
        // The unique id doubles as the request code so each notification keeps its own
        // PendingIntent; a shared code with FLAG_UPDATE_CURRENT would overwrite the extras of one
        // already shown.
        val pendingIntent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, id, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(context, id, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

        // No sound means the muted channel and a null builder sound, covering both channel-based
        // and pre-O sound handling.
        val notificationSound = if (notificationSoundAllowed) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null
        val channel = if (notificationSoundAllowed) CHANNEL_ID else MUTE_CHANNEL_ID
        // Channels must exist before notify on Android O and later, otherwise the channel ID
        // passed to the builder would not resolve.
        registerChannels(context)

        // The fixed title and BigTextStyle let a long in-app message expand instead of being cut
        // to one line.
        val notificationBuilder = NotificationCompat.Builder(context, channel)
                .setContentTitle("SingSnap")
                .setTicker("")
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.logo)
                .setSound(notificationSound)
                .setColor(getColorFromApp(R.color.ss_cyan))
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(true)
                .setChannelId(channel)
        val manager = NotificationManagerCompat.from(context)
        manager.notify(id, notificationBuilder.build())
    }

    /**
     * Push variant: the title and body come from the message's notification part and may be null
     * when the push carries only data.
     */
    fun showNotification(context: Context, remoteMessage: RemoteMessage) {
        if (!Pref.enablePushNotifications) return
        val notificationSoundAllowed = isNotificationSoundAllowed()
        // Mixing in the messageId means two pushes in the same millisecond still hash from
        // different strings.
        val id = getUniqueId("${remoteMessage.messageId}")

        val notification = remoteMessage.notification
        val data = remoteMessage.data
        // The whole data map goes into the launch intent so the tapped notification can be read
        // back through parseInitBundle.
        val openAppIntent = SplashActivity.newIntent(context, data)
        val pendingIntent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, id, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(context, id, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

        // A push whose sound is exactly "singsnap_default" gets the ding URI and SOUND_CHANNEL_ID;
        // any other value, or none, gets the system sound on CHANNEL_ID.
        val singSnapDefaultSound = remoteMessage.notification?.sound == "singsnap_default"
        val notificationSound = when {
            !notificationSoundAllowed -> null
            singSnapDefaultSound -> Uri.parse("android.resource://com.ss.singsnap/${R.raw.singsnap_ding}")
            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        val channel = when {
            !notificationSoundAllowed -> MUTE_CHANNEL_ID
            singSnapDefaultSound -> SOUND_CHANNEL_ID
            else -> CHANNEL_ID
        }

        registerChannels(context)
        val notificationBuilder = NotificationCompat.Builder(context, channel)
                .setContentTitle(notification?.title)
                .setTicker("")
                .setContentText(notification?.body)
                .setSmallIcon(R.drawable.logo)
                .setSound(notificationSound)
                .setColor(getColorFromApp(R.color.ss_cyan))
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(true)
                .setChannelId(channel)
        val manager = NotificationManagerCompat.from(context)
        manager.notify(id, notificationBuilder.build())
    }

    // Sound is allowed unless the current activity explicitly disallows it
    private fun isNotificationSoundAllowed(): Boolean {
        // Also yields true when App.activity is null, is not a BaseActivity, or the check throws.
        return try {
            (App.activity as? BaseActivity)?.isNotificationSoundAllowed() ?: true
        } catch (ex: Exception) {
            ex.printStackTrace()
            true
        }
    }

    fun cancelAll(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancelAll()
    }

    /**
     * Hashes the id text followed by the current millis, e.g. id "abc" at time 123 hashes
     * "abc123"; with the default empty id only the time is hashed.
     */
    private fun getUniqueId(id: String = ""): Int {
        return "$id${System.currentTimeMillis()}".hashCode()
    }

    /**
     * A null bundle gives null and an empty bundle an empty list; keys that match no action are
     * dropped, and getString can give a null id for a non-string value.
     */
    fun parseInitBundle(bundle: Bundle?): List<NotificationAction>? {
        if (bundle == null) return null
        val actions = NotificationActionType.values()
        return try {
            val keys = bundle.keySet()
            keys.mapNotNull { key ->
                val type = actions.firstOrNull { it.action == key }
                val action = type?.let { NotificationAction(it, bundle.getString(key)) }
                action
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            logd("PushNotifications", "Can't parse action")
            null
        }
    }

    /**
     * Same key matching over the push data map, whose values are strings, so every kept action has
     * a non-null id.
     */
    fun parseNotification(remoteMessage: RemoteMessage): List<NotificationAction>? {
        val actions = NotificationActionType.values()
        val payload = remoteMessage.data
        return try {
            payload.mapNotNull { entries ->
                val type = actions.firstOrNull { it.action == entries.key }
                type?.let { NotificationAction(type, entries.value) }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * The UPDATE_CURRENT_USER payload is parsed twice, once as a profile and once as a login
     * token. A token leads to login-as-user and a return that skips onNotificationReceived;
     * otherwise every parsed action, possibly null, goes to MainActivity if it is the current
     * activity.
     */
    fun tryToNotifyApp(remoteMessage: RemoteMessage) {
        try {
            val actions = parseNotification(remoteMessage)
            actions?.let {
                val profileUpdateAction = it.firstOrNull { it.type == NotificationActionType.UPDATE_CURRENT_USER }
                profileUpdateAction?.let {
                    val userPayload = parseProfilePayload(it.id)
                    val loginUserToken = parsePayload<LoginAsUserNotificationResponse>(it.id)
                    val currentUser = Pref.user
                    // Runs before the token check, so the profile change is stored in both
                    // branches; with no stored user Pref.user stays null.
                    Pref.user = currentUser?.updateProfile(userPayload)
                    if (loginUserToken != null && loginUserToken.token != null) {
                        val activity = App.weakActivity as? MainActivity
                        logd("PushNotifications", "Login as a user")
                        // The activity is captured before posting to the main thread; if it was
                        // not a MainActivity the posted block does nothing.
                        runOnUiThread {
                            activity?.loginAsUser(loginUserToken.token)
                        }
                        return
                    } else {
                        logd("PushNotifications", "Update user profile $userPayload")
                    }
                }
            }
            val activity = App.weakActivity as? MainActivity
            activity?.onNotificationReceived(actions)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Null or malformed JSON yields null instead of throwing into tryToNotifyApp.
     */
    private fun parseProfilePayload(payload: String?): UserNotificationResponse? {
        payload ?: return null
        return try {
            val gson = Gson()
            gson.fromJson(payload, UserNotificationResponse::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Reified so T::class.java resolves at each call site; generic arguments inside T are not kept
     * by this Class-based lookup.
     */
    private inline fun <reified T> parsePayload(payload: String?): T? {
        payload ?: return null
        return try {
            val gson = Gson()
            gson.fromJson<T>(payload, T::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * The single-type branches use payloadId and its Int form from the first action, whichever
     * type matched. For example, [CONVERSATION "x", OPEN_USER "7"] hits the OPEN_USER branch and
     * passes null, since "x" is not a number.
     */
    fun parseNotificationAction(actions: List<NotificationAction>?): BaseFragment? {
        val action = actions?.firstOrNull()
        val payloadId = action?.id
        val id = payloadId?.toIntOrNull()

        // True only when every listed type occurs somewhere in actions, in any order.
        fun Iterable<NotificationActionType>.matchAllTypes() = all { type -> actions?.any { it.type == type } == true }
        fun matchType(type: NotificationActionType) = actions?.any { it.type == type } == true

        // A null id on the first action returns null even if later actions carry ids.
        return when {
            payloadId == null -> null
            // The combined checks come first because CONTEST alone would otherwise win. For
            // example, CONTEST "5", CONTEST_CANDIDACY "9" and OPEN_RECORDING "12" give
            // newInstanceCandidacy("9", "5", 12).
            listOf(NotificationActionType.CONTEST, NotificationActionType.CONTEST_CANDIDACY, NotificationActionType.OPEN_RECORDING).matchAllTypes() -> {
                val contestId = actions?.firstOrNull { it.type == NotificationActionType.CONTEST }?.id
                val contestCandidacy = actions?.firstOrNull { it.type == NotificationActionType.CONTEST_CANDIDACY }?.id
                val recordingId = actions?.firstOrNull { it.type == NotificationActionType.OPEN_RECORDING }?.id?.toIntOrNull()

                ContestsFragment.newInstanceCandidacy(contestCandidacy, contestId, recordingId)
            }
            // The IC_INVITATION id is used as the invite title text, and the IC_INVITATION_IC id
            // as the circle's Int id.
            listOf(NotificationActionType.IC_INVITATION, NotificationActionType.IC_INVITATION_IC).matchAllTypes() -> {
                val inviteTitle = actions?.firstOrNull { it.type == NotificationActionType.IC_INVITATION }?.id
                val icId = actions?.firstOrNull { it.type == NotificationActionType.IC_INVITATION_IC }?.id?.toIntOrNull()

                InnerCirclesFragment.newInviteInstance(inviteTitle, icId)
            }
            matchType(NotificationActionType.CONTEST) -> ContestsFragment.newInstance(payloadId)
            matchType(NotificationActionType.OPEN_RECORDING) -> PlayerFragment.newInstance(id)
            matchType(NotificationActionType.OPEN_MY_RECORDING) -> PlayerFragment.newInstance(id, true)
            matchType(NotificationActionType.OPEN_USER) -> UserProfileFragment.newInstance(id)
            // IC_INVITATION_IC without IC_INVITATION reaches here and opens the circle itself
            // instead of the invite.
            matchType(NotificationActionType.IC) || matchType(NotificationActionType.INNER_CIRCLE) || matchType(NotificationActionType.IC_INVITATION_IC) -> {
                InnerCirclesFragment.newIcInstance(id)
            }
            matchType(NotificationActionType.MB_THREAD) -> MessageBoardsFragment.newThreadInstance(id)
            matchType(NotificationActionType.CONVERSATION) -> PrivateMessagesFragment.newInstance(payloadId)
            // The product payload is not passed; only the shop opens.
            matchType(NotificationActionType.SHOP_PRODUCT) -> ShopFragment.newInstance()
            else -> null
        }
    }
}
