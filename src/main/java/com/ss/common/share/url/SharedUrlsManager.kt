/*
 * Turns incoming links into a SharedUrl. Plain VIEW intents are matched directly. Firebase Dynamic
 * Links are first resolved asynchronously, and then their deep link is matched. Each lookup builds
 * fresh type instances, so itemId is never shared between lookups.
 */
package com.ss.common.share.url

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.mcxiaoke.koi.log.logd

object SharedUrlsManager {

  /**
   * Types are tried in this order. Matching uses whole segments, so "play" does not match a
   * "playlist" URL.
   */
  private fun provideSupportedUrlTypes(): List<SharedUrl> {
    return listOf(
        RecordingSharedUrl(),
        UserSharedUrl(),
        PlaylistSharedUrl(),
        MbThreadSharedUrl(),
        ContestSharedUrl())
  }

  fun parseInitBundle(intent: Intent?): SharedUrl? {
    // A null intent also has a null action, so it returns null here.
    if (intent?.action != Intent.ACTION_VIEW) {
      return null
    }
    val urlType = intent?.dataString?.let { url ->
      parseUrl(url).also {
        logd("SharedUrlsManager", "Opened from intent data $url urlType $it ${it?.itemId}")
      }
    }
    return urlType
  }

  /**
   * action gets the matched type on success, and null on cancel, on failure or when an exception
   * is thrown. The complete listener only logs. The listeners are scoped to the activity.
   */
  fun parseUrlForDeepLinks(activity: Activity?, url: String?, action: (SharedUrl?) -> Unit) {
    if (activity == null || url == null) {
      action(null)
      return
    }
    try {
      val data = Uri.parse(url)
      FirebaseDynamicLinks.getInstance()
          .getDynamicLink(data)
          .addOnSuccessListener(activity) {
            val deepLink: String? = it?.link?.toString()
            val sharedUrl = parseUrl(deepLink)
            logd("FirebaseDynamicLinks", "getDynamicLink:onSuccess $deepLink sharedUtl $sharedUrl ${sharedUrl?.itemId}")
            action(sharedUrl)
          }
          .addOnCanceledListener(activity) {
            logd("FirebaseDynamicLinks", "getDynamicLink:onCanceled")
            action(null)
          }
          .addOnCompleteListener(activity) {
            logd("FirebaseDynamicLinks", "getDynamicLink:onComplete")
          }
          .addOnFailureListener(activity) { e ->
            logd("FirebaseDynamicLinks", "getDynamicLink:onFailure", e)
            action(null)
          }
    } catch (e: Exception) {
      logd("FirebaseDynamicLinks", "getDynamicLink:Exception", e)
      action(null)
    }
  }

  /**
   * This follows the same flow but reads the link from the intent. It has no try/catch, so
   * exceptions reach the caller.
   */
  fun parseInitBundleForDeepLinks(activity: Activity, intent: Intent?, action: (SharedUrl?) -> Unit) {
    if (intent == null) {
      action(null)
      return
    }
    FirebaseDynamicLinks.getInstance()
        .getDynamicLink(intent)
        .addOnSuccessListener(activity) {
          val deepLink: String? = it?.link?.toString()
          val sharedUrl = parseUrl(deepLink)
          logd("FirebaseDynamicLinks", "getDynamicLink:onSuccess $deepLink sharedUtl $sharedUrl ${sharedUrl?.itemId}")
          action(sharedUrl)
        }
        .addOnCanceledListener(activity) {
          logd("FirebaseDynamicLinks", "getDynamicLink:onCanceled")
          action(null)
        }
        .addOnCompleteListener(activity) {
          logd("FirebaseDynamicLinks", "getDynamicLink:onComplete")
        }
        .addOnFailureListener(activity) { e ->
          logd("FirebaseDynamicLinks", "getDynamicLink:onFailure", e)
          action(null)
        }
  }

  /**
   * Returns the first type whose parseUrl succeeds, with its itemId set. Returns null for a null
   * or unmatched URL.
   */
  fun parseUrl(url: String?): SharedUrl? {
    if (url == null) return null
    return provideSupportedUrlTypes().firstOrNull { urlType -> urlType.parseUrl(url) }
        .also {
          logd("SharedUrlsManager", "Opened from url $url urlType $it ${it?.itemId}")
        }
  }

}
