/*
 * Collects top-level helpers used across the app: input checks, number, size, date and duration
 * text, asset and file handling, audio and storage queries, color and theme lookups, and building
 * or saving mention text. Most of them take no context and read the app-wide App.context instead.
 * The mention helpers work as a pair. prepareMentionsString turns stored HTML anchors that carry a
 * data-id into spanned display text with MentionSpan and click spans.
 * prepareMentionsStringForUpload walks those MentionSpans in an Editable and writes the same
 * anchor form back, and getMentionedUsers reads the ids out of that HTML.
 */
package com.ss.common.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.ext.longToast
import com.mcxiaoke.koi.ext.timestamp
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.mcxiaoke.koi.log.logf
import com.mcxiaoke.koi.log.logi
import com.mcxiaoke.koi.log.logv
import com.mcxiaoke.koi.log.logw
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.layout.mentions.MentionSpan
import com.ss.common.layout.mentions.MentionsAdapter
import com.ss.common.layout.mentions.MentionsTokenizer
import com.ss.common.layout.mentions.UserIdProvider
import com.ss.common.utils.FontsManager
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.base.RecordConstants

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Formatter
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import khronos.Duration
import khronos.days
import khronos.minutes
import khronos.plus
import khronos.toString

import org.jsoup.Jsoup

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Sends the message to the koi logger on App.context at the matching android.util.Log level; any
 * level outside VERBOSE to ERROR, such as Log.ASSERT, goes to logf.
 */
fun log(message: String, logLevel: Int = Log.VERBOSE) {
    val context = App.context
    when (logLevel) {
        Log.VERBOSE -> context.logv(message)
        Log.DEBUG -> context.logd(message)
        Log.INFO -> context.logi(message)
        Log.WARN -> context.logw(message)
        Log.ERROR -> context.loge(message)
        else -> context.logf(message)
    }
}

// Check email is correct or not
fun isEmailValid(email: String?): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

// RegEx for username:
// "^"               # start-of-string
// "[a-zA-Z0-9\-_]"  # a single character of: a-z, A-Z, 0-9, -, _
// "{1,20}"          # length: from 1 to 20
// "$"               # end-of-string
fun isUserNameValid(userName: String?): Boolean {
    return Pattern.compile("^[a-zA-Z0-9\\-_]{1,20}\$").matcher(userName).matches()
}

/**
 * Only the length is checked: at least 4 characters when isForLogin, otherwise 6. A null password
 * counts as length 0, so it fails both checks.
 */
fun isPasswordValid(password: String?, isForLogin: Boolean = false): Boolean {
    val limit = if (isForLogin) 4 else 6

    return (password?.length ?: 0) >= limit
}

/**
 * Uses the system display density and truncates toward zero, e.g. 3 dp at density 2.625 gives
 * 7.875, which returns 7.
 */
fun Int.dp2px(): Int =
    (this * Resources.getSystem().displayMetrics.density).toInt()

fun Int.px2dp(): Int =
    (this / Resources.getSystem().displayMetrics.density).toInt()

fun Float.dp2px(): Float =
    (this * Resources.getSystem().displayMetrics.density)

fun Float.px2dp(): Float =
    (this / Resources.getSystem().displayMetrics.density)

/**
 * Uses the system scaledDensity, whereas spToPx below goes through TypedValue.applyDimension with
 * App.context's display metrics.
 */
fun Float.sp2px(): Float =
    this * Resources.getSystem().displayMetrics.scaledDensity

fun Int.spToPx(): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.toFloat(),
                                     App.context.resources.displayMetrics).toInt()
}

fun Float.spToPx(): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this,
                                     App.context.resources.displayMetrics)
}

/**
 * Returns this value when the lambda yields true, otherwise null; the lambda takes no argument, so
 * the condition cannot look at the value.
 */
fun Int.takeIf(function: () -> Boolean): Int? = if (function.invoke()) this else null

/**
 * Abbreviates only above the thresholds, which are strict: 1500 with precision 1 gives "1.5k",
 * while exactly 1000 stays "1000". The suffix follows a space and is singular only when the value
 * is exactly 1, e.g. 1 with "min ago" gives "1 min ago".
 */
fun Int.count(precision: Int = 0,
              suffix: String? = null,
              pluralSuffix: String = "${suffix}s",
              preffix: String? = null): String {
    var text = (preffix ?: "")
    if (this > 1000000) {
        text += String.format("%.${precision}fm", this.toDouble() / 1000000f)
    } else if (this > 1000) {
        text += String.format("%.${precision}fk", this.toDouble() / 1000f)
    } else {
        text += this
    }

    if (suffix != null) {
        text += " "
        text += if (this == 1) suffix else pluralSuffix
    }
    return text
}

/**
 * null gives "0", any value above 10 collapses to "+10", and 10 or less is printed as is.
 */
fun Int?.countReaction(): String {
    return if (this == null) "0" else (if (this > 10) "+10" else this.toString())
}

/**
 * Groups the digits in threes, then swaps commas for the separator, e.g. 1234567 becomes
 * "1.234.567" with the default '.'; null gives "0".
 */
fun Int?.countUserInfo(separator: Char = '.'): String {
    if (this == null) return "0"
    val str = DecimalFormat("###,###,###").format(this)
    return str.replace(',', separator)
}

/**
 * null is treated as zero. With keepCents, 3.5 gives "3.50"; without it, 3.5 gives "3.5" and 3.0
 * gives "3".
 */
fun Double?.convertPrice(keepCents: Boolean = true): String {
    val value = this ?: 0.00
    return DecimalFormat(if (keepCents) "0.00" else "0.##").format(value)
}

fun Int.toString(radix: Int): String = Integer.toString(this, radix)

// duration
fun Long.days(): Long = this / 86400000

/**
 * Together with days, mins, secs and mils, splits a millisecond count into clock parts by a modulo
 * and then a division, e.g. 90061001 gives 1 day, 1 hour, 1 min, 1 sec and 1 ms.
 */
fun Long.hours(): Long = (this % 86400000) / 3600000

fun Long.mins(): Long = (this % 3600000) / 60000

fun Long.secs(): Long = (this % 60000) / 1000

fun Long.mils(): Long = (this % 1000)

/**
 * The local named milliseconds holds whole seconds: 125000 gives 125 and then "02:05". Minutes are
 * not capped at 59, so 3600000 gives "60:00".
 */
fun Int.milToTimeText(): String {
    val milliseconds = this / 1000
    return String.format("%02d:%02d", milliseconds / 60, milliseconds % 60)
}

/**
 * Dates within the last day are shown as relative text, rounded up. A 61-second gap gives
 * (61000+59999)/60000 = 2, which is "2 mins ago", and a 90-minute gap gives "2 hours ago".
 * Anything a day old or more falls through to day and month text.
 */
fun Date.time(): String {
    val dayAgo = 1.days.ago
    if (dayAgo < this) {
        val diff = timestamp() - this.time
        val hourAgo = 60.minutes.ago
        if (hourAgo < this) {
            val minAgo = ((diff + 60_000 - 1) / 60_000).toInt()
            return minAgo.count(0, "min ago", "mins ago")
        } else {
            val hourAgo = ((diff + 3_600_000 - 1) / 3_600_000).toInt()
            return hourAgo.count(0, "hour ago", "hours ago")
        }
    }
    return this.toString("dd MMM")
}

fun Date.formatDate(): String {
    // The minutes and the lowercased am/pm marker are joined with no space, e.g. "Mar 5, 3:07pm".
    // formatDateExtended and formatDateTime put a space before the marker through their trailing
    // space.
    val date = this.toString("MMM d, h:mm")
    val amPm = this.toString("a").toLowerCase()
    return date + amPm
}

fun Date.formatDateExtended(): String {
    val date = this.toString("MMM d, yyyy h:mm ")
    val amPm = this.toString("a").toLowerCase()
    return date + amPm
}

fun Date.formatDateShort(): String {
    return this.toString("MMM d, yyyy")
}

fun Date.formatDateTime(): String {
    val date = this.toString("MM/dd/yyyy h:mm ")
    val amPm = this.toString("a").toLowerCase()
    return date + amPm
}

fun Date.convertDateToAgo(): String {
    var ago: String
    // The date is printed as wall-clock text in the device's default zone and then read back as
    // America/Toronto time. As a result, archiveNewsDate differs from this by the offset between
    // those zones before the age is measured.
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val utcDate = sdf.format(this)
    sdf.timeZone = TimeZone.getTimeZone("America/Toronto")
    val archiveNewsDate = sdf.parse(utcDate)
    val duration = (System.currentTimeMillis() - archiveNewsDate.time) / 1000
    // Sorts the age in seconds into buckets: under 60 gives "<1 minute ago", 150 gives "2m", 7200
    // gives "2h", anything else under 48 hours gives "Yesterday", and older dates show day and
    // month.
    ago = when {
        duration < 60 -> "<1 minute ago"
        duration < 3600 -> {
            val mins: Long = duration / 60
            "${mins}m"
        }
        duration < 86400 -> {
            val mins: Long = duration / 60 / 60
            "${mins}h"
        }
        duration < 172800 -> {
            "Yesterday"
        }
        else -> {
            archiveNewsDate.toString("dd MMM")
        }
    }
    return ago
}

/**
 * Shows a long toast and logs the same text at verbose level; a null message shows an empty toast.
 */
fun alert(message: String?) {
    val text = message ?: ""
    App.context.longToast(text)
    log(text)
}

fun alert(message: Int) {
    App.context.longToast(message)
    val text = App.context.getString(message)
    log(text)
}

/**
 * Unlike the Int overload above, does nothing when the resource id is null.
 */
fun alert(message: Int?) {
    message?.let {
        App.context.longToast(it)
        val text = App.context.getString(it)
        log(text)
    }
}

/**
 * Returns an empty string when no extension can be read from the URL or the extension maps to no
 * known MIME type.
 */
fun getMimeType(url: String): String {
    var type = ""
    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
    fileExtension?.let {
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: ""
    }
    return type
}

fun isHeadsetOn(context: Context): Boolean {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.isWiredHeadsetOn
}

fun getMaxVolume(context: Context): Int {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
}

fun getVolume(context: Context): Int {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
}

/**
 * Sets the music stream with no flags, so no volume UI appears. Values run from 0 up to
 * getMaxVolume.
 */
fun setVolume(context: Context, volume: Int) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
}

/**
 * Logs the elapsed wall-clock milliseconds under the tag "runWithTimer"; if action throws, nothing
 * is logged.
 */
inline fun <T> T.runWithTimer(logName: String, action: () -> Unit) {
    val startTime = System.currentTimeMillis()
    action()
    logd("runWithTimer", logName + " duration " + (System.currentTimeMillis() - startTime))
}

fun Context.shareUrl(url: String, title: String) {
    val intent = Intent(android.content.Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(android.content.Intent.EXTRA_TEXT, url)
    startActivity(Intent.createChooser(intent, title))
}

fun getStringFromAssets(assetFile: String): String? {
    return App.context.getStringFromAssets(assetFile)
}

/**
 * Reified T lets the TypeToken keep generic arguments such as a List element type. A missing asset
 * or malformed JSON yields null instead of throwing.
 */
inline fun <reified T> getObjectFromAssets(assetFile: String): T? {
    val str = getStringFromAssets(assetFile)
    val gson = Gson()
    return try {
        gson.fromJson(str, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns null only when the asset cannot be opened.
 */
fun Context.getStringFromAssets(assetFile: String): String? {
    val stringBuilder = StringBuilder()
    val inputStream: InputStream
    try {
        inputStream = assets.open(assetFile)
    } catch (e: IOException) {
        return null
    }
    val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
    var line: String? = ""
    // readLine strips line endings, and the first pass appends the empty seed, so lines are joined
    // with no separator. JSON still parses the same way, but multi-line text loses its line
    // breaks.
    do {
        stringBuilder.append(line)
        line = bufferedReader.readLine()
    } while (line != null)
    bufferedReader.close()
    return stringBuilder.toString()
}

fun Context.getFontFromAssets(assetFile: String): Typeface {
    return Typeface.createFromAsset(applicationContext.assets, assetFile)
}

// Deletes everything below this file except the given files; returns false if anything could not be removed
fun File.deleteRecursively(vararg files: File?): Boolean {
    // walkBottomUp visits children before their directory, so each folder is emptied before its
    // own delete. Files in the list are matched by absolute path and skipped. A directory that
    // still holds a kept file cannot be deleted, which turns the result false. A file that is
    // already gone counts as removed.
    return walkBottomUp()
        .fold(true) { isAllDeleted, file ->
            var isNeedToDelete = true
            files.forEach {
                if (it != null && it.absolutePath == file.absolutePath) isNeedToDelete = false
            }
            if (isNeedToDelete) {
                (file.delete() || !file.exists()) && isAllDeleted
            } else {
                isAllDeleted
            }
        }
}

/**
 * Returns null only when this file does not exist. Otherwise it returns a File for newName, which
 * resolves against the working directory unless the path is absolute.
 */
fun File.renameTo(newName: String): File? {
    if (!exists()) return null
    val newFile = File(newName)
    renameTo(newFile)
    return newFile
}

/**
 * Adds up length() for every entry under and including this one, directories too, as a Double byte
 * count.
 */
fun File.getFolderSize(): Double {
    var size = 0.0
    walkBottomUp().forEach { file ->
        size += file.length()
    }
    return size
}

/**
 * Measures only the tree under RecordConstants.basePath.
 */
fun getTotalUsedSpace(): Double {
    return File(RecordConstants.basePath).getFolderSize()
}

@Suppress("DEPRECATION")
fun getFreeSpace(): Double {
    // Bytes available on primary external storage. getUsedSpace below computes total blocks minus
    // these available blocks, times the block size.
    val stat = StatFs(Environment.getExternalStorageDirectory().path)
    return (stat.availableBlocksLong * stat.blockSizeLong).toDouble()
}

@Suppress("DEPRECATION")
fun getTotalSpace(): Double {
    val stat = StatFs(Environment.getExternalStorageDirectory().path)
    return (stat.blockCountLong * stat.blockSizeLong).toDouble()
}

@Suppress("DEPRECATION")
fun getUsedSpace(): Double {
    val stat = StatFs(Environment.getExternalStorageDirectory().path)
    val freeSpace = (stat.availableBlocksLong * stat.blockSizeLong).toDouble()
    val totalSpace = (stat.blockCountLong * stat.blockSizeLong).toDouble()
    return totalSpace - freeSpace
}

/**
 * Attaches the inflated layout to layoutContainer right away, so the container must be the
 * intended parent.
 */
fun inflateLayout(toolbarId: Int, layoutContainer: ViewGroup) {
    LayoutInflater
        .from(layoutContainer.context)
        .inflate(toolbarId, layoutContainer, true)
}

fun getStringFromApp(stringId: Int): String = App.context.getString(stringId)

fun getStringFromApp(stringId: Int, vararg params: Any): String =
    App.context.getString(stringId, *params)

/**
 * null gives ""; Jsoup keeps only the text content and collapses whitespace.
 */
fun String?.html2text(): String {
    if (this == null) return ""
    return Jsoup.parse(this).text()
}

/**
 * "hello big world" gives "helloBigWorld". Only single spaces split the text, so doubled spaces
 * leave empty pieces that vanish from the result.
 */
fun String.toCamelCase(): String {
    return this.split(" ").mapIndexed { index, value ->
        if (index == 0) value else value.capitalize()
    }.joinToString("")
}

fun String.capitalizeAll(): String = this.split(" ").map { it.capitalize() }.joinToString(" ")

fun getColorFromApp(colorId: Int, context: Context = App.context) =
    ContextCompat.getColor(context, colorId)

/**
 * colorId here is a theme attribute id. It is resolved through context's theme, or App.context's
 * theme when context is null, and data holds the resolved color.
 */
fun getColorAltFromApp(colorId: Int, context: Context? = App.context): Int {
    val typedValue = TypedValue()
    val theme = context?.getTheme() ?: App.context.getTheme()
    theme.resolveAttribute(colorId, typedValue, true)
    return typedValue.data
}

/**
 * 0x80FF8800 gives "#FF8800".
 */
fun convertColorToHex(colorInt: Int): String {
    // Drops the alpha channel
    return String.format("#%06X", 0xFFFFFF and colorInt)
}

/**
 * A factor of 0.5 on a fully opaque color gives round(127.5) = 128 for the new alpha; red, green
 * and blue are unchanged.
 */
fun adjustAlpha(color: Int, factor: Float): Int {
    val alpha = Math.round(Color.alpha(color) * factor)
    val red = Color.red(color)
    val green = Color.green(color)
    val blue = Color.blue(color)
    return Color.argb(alpha, red, green, blue)
}

/**
 * Reads the string stored in the current theme's themeName attribute; isAppInNightMode compares it
 * with the dark_theme string.
 */
fun getThemeName(context: Context): String {
    val typedValue = TypedValue()
    context.getTheme().resolveAttribute(R.attr.themeName, typedValue, true)
    return typedValue.string.toString()
}

fun isAppInNightMode(context: Context): Boolean {
    return getThemeName(context) == getStringFromApp(R.string.dark_theme)
}

/**
 * Returns null when the package info cannot be found.
 */
fun getAppBuildVersion(): String? {
    try {
        val pInfo = App.context.packageManager.getPackageInfo(App.context.packageName, 0)
        return pInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return null
}

/**
 * "rock" becomes "#rock", and "#rock" is left as is; clearTag removes one leading prefix only.
 */
fun String.prepareTag(prefix: String = "#"): String = if (!this.startsWith(prefix)) prefix + this else this

fun String.clearTag(prefix: String = "#"): String = this.removePrefix(prefix)

/**
 * null gives "Doesn't exist"; a missing file reports length 0, which prints as "0.00 B".
 */
fun File?.getSize(): String {
    if (this == null) return "Doesn't exist"
    return length().toDouble().convertToSizeUnits()
}

/**
 * Uses binary units with two decimals, e.g. 1536 gives "1.50 KB". Everything from 1 MiB up stays
 * in MB.
 */
fun Double.convertToSizeUnits(): String {
    return when {
        (this < 1024) -> "${String.format("%.2f", this)} B"
        (this < 1048576) -> "${String.format("%.2f", this / 1024)} KB"
        else -> "${String.format("%.2f", this / 1048576)} MB"
    }
}

/**
 * The tag is the receiver's runtime simple class name. The lock is only created here; acquiring
 * and releasing it is up to the caller.
 */
fun Any.prepareWakeLock(): PowerManager.WakeLock {
    val powerManager = App.context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, javaClass.simpleName)
}

/**
 * "1234567890" with period 4 gives "1234 5678 90". period must be positive, because the indices
 * step requires it.
 */
fun String.insertPeriodically(insert: String, period: Int): String {
    return StringBuilder().apply {
        for (i in this@insertPeriodically.indices step period) {
            if (i != 0) append(insert)
            val sub = i + period
            val endIndex = if (sub > this@insertPeriodically.length) this@insertPeriodically.length else sub
            append(this@insertPeriodically.substring(i, endIndex))
        }
    }.toString()
}

/**
 * Strips existing spaces first, so repeated calls regroup the digits instead of adding more
 * spaces.
 */
fun String.prepareCardNumberText(): String {
    return this.replace(" ", "").insertPeriodically(" ", 4)
}

/**
 * "5" becomes "05", "525" becomes "05/25" and "123" becomes "12/3". Input that already contains
 * '/' is returned unchanged, as is input of up to two characters that starts with 0 or 1. An empty
 * string is returned as is.
 */
fun String.prepareCardDateText(): String {
    val textForDate = StringBuilder(this)
    val completedDate = textForDate.contains('/')
    return textForDate.firstOrNull()?.let { firstChar ->
        if (firstChar != '1' && firstChar != '0' && !completedDate) {
            textForDate.insert(0, '0')
        }
        if (textForDate.length > 2 && !completedDate) {
            textForDate.insert(2, '/')
        }
        textForDate.split('/').firstOrNull()?.toIntOrNull()
        textForDate.toString()
    } ?: this
}

/**
 * An empty string returns true; Character.isDigit also accepts non-ASCII digits.
 */
fun String.isAllDigit(): Boolean {
    forEach {
        if (!Character.isDigit(it)) return false
    }
    return true
}

/**
 * Takes the part after the last occurrence of prefix, up to the next '/', e.g. "a/user/42/edit"
 * with "user/" gives "42". Returns null when prefix is absent.
 */
fun String.findId(prefix: String): String? {
    if (!contains(prefix)) return null
    return split(prefix).lastOrNull()?.split("/")?.firstOrNull()
}

/**
 * The span covers exactly the appended text; without onClick the text is appended with no span.
 * The default color is looked up on every call.
 */
fun SpannableStringBuilder.appendLinkSpan(text: String,
                                          color: Int = getColorFromApp(R.color.ss_cyan),
                                          onClick: (() -> Unit)? = null) {
    val start = length
    val end = start + text.length
    append(text)
    if (onClick != null) {
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick.invoke()
            }

            // Draws the link as bold text in the given color with no underline, replacing the
            // default link look.
            override fun updateDrawState(ds: TextPaint) {//override updateDrawState
                ds.color = color
                ds.isUnderlineText = false //set to false to remove underline
                ds.isFakeBoldText = true
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun SpannableStringBuilder.appendColorSpan(text: String,
                                           color: Int) {
    val start = length
    val end = start + text.length
    append(text)
    setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * Does nothing on a null view. The tokenizer turns a typed name into an id using the first adapter
 * item whose screen_name matches, and gives null when no such item is loaded.
 */
fun MultiAutoCompleteTextView?.setupMentionsProvider(rvInfo: _BaseRecyclerView.RVInfo) {
    if (this == null) return

    val adapter = MentionsAdapter(rvInfo, this.context)
    this.setAdapter(adapter)
    val tokenizer = MentionsTokenizer()
    tokenizer.setupUserIdProvider(object : UserIdProvider {
        override fun provideId(userName: String): Int? {
            var res = adapter.usersItems.firstOrNull { it.screen_name == userName }
            return res?.id
        }
    })
    this.setTokenizer(tokenizer)
}

/**
 * Removes only tags of the exact form <img src="..."> with optional spaces around the source; img
 * tags with any other attribute stay.
 */
fun String.removeImages(): String {
    val pictureTagPattern = Pattern.compile("<img src=\"\\s*(.+?)\\s*\">")
    val matcher = pictureTagPattern.matcher(this)
    return matcher.replaceAll("")
}

/**
 * "hi\n<br>" gives "<p>hi</p>\n<br>"; an empty line becomes "<p></p>".
 */
fun String.wrapIntoTags(): String {
    return this.lines().joinToString("\n") { if (it.startsWith("<") && it.endsWith(">")) it else "<p>$it</p>" }
}

fun String.prepareMentionsString(isForInput: Boolean = false,
                                 textSize: Float = 14f,
                                 paddingY: Int = 4,
                                 onClick: ((Int?) -> Unit)? = null): SpannableStringBuilder {

    // Group 1 is the data-id value and group 2 is the anchor's inner text, which must contain no
    // angle brackets.
    val mentionPattern = Pattern.compile("<.*?data-id=\"(.*?)\".*?>([^<>]*)<\\/.*?a>")
    val matcher = mentionPattern.matcher(this)

    var last = 0
    val display = SpannableStringBuilder()

    // Each mention gets two spans over the same range. One is a click span that reports the id and
    // draws nothing. The other is a MentionSpan that does the styling and is the span
    // prepareMentionsStringForUpload later reads.
    fun setSpan(start: Int, username: String, userId: Int?) {
        val end = start + username.length
        display.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick?.invoke(userId)
            }

            // Leaves the styling to the mention span
            override fun updateDrawState(ds: TextPaint) {
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        display.setSpan(if (isForInput) MentionSpan.createInputSpan(userId)
                        else MentionSpan.createDefaultSpan(userId, textSize, paddingY),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    while (matcher.find()) {
        val fullMatch = matcher.group(0)
        // Locates the match in the source from last onward. Any text before it is copied across
        // raw, HTML included.
        val start = this.indexOf(fullMatch, last)
        val length = fullMatch.length
        val end = start + length
        if (start < 0) break
        display.append(this.subSequence(last, start))
        // Once anchors are replaced by their inner text, offsets in display no longer match those
        // in the source, so the span start is taken from display's length.
        val dataStart = display.length
        // A data-id that is not an integer gives null, which the click handler still passes on.
        val userId = matcher.group(1)?.toIntOrNull()
        val mention = matcher.group(2)
        display.append(mention)
        setSpan(dataStart, mention, userId)
        last = end
    }
    // Copies the tail after the last mention, or the whole string when nothing matched.
    display.append(this.subSequence(last, this.length))
    return display
}

/**
 * LinkedHashSet drops repeated ids while keeping first-seen order; anchors whose data-id is not an
 * integer are skipped.
 */
fun String?.getMentionedUsers(): Set<Int> {
    if (this == null) return setOf()
    val mentionPattern = Pattern.compile("<.*?data-id=\"(.*?)\".*?>([^<>]*)<\\/.*?a>")
    val matcher = mentionPattern.matcher(this)
    val result = LinkedHashSet<Int>()
    while (matcher.find()) {
        val userId = matcher.group(1)?.toIntOrNull()
        userId?.let { result.add(it) }
    }
    return result
}

fun Editable.prepareMentionsStringForUpload(): String {
    fun getMentionString(username: String, id: Int?) = "<a href=\"#\" data-id=\"$id\" class=\"mention\">$username</a>"

    val result = StringBuilder()
    logd("recordDetailsDescription", "start : $this")

    var i = 0
    while (i < this.length) {
        // nextSpanTransition splits the text at every MentionSpan start or end, so each chunk lies
        // either wholly inside one mention or wholly outside all of them.
        val next = nextSpanTransition(i, this.length, MentionSpan::class.java)
        val spans = getSpans(i, next, MentionSpan::class.java)
        val rawTextBetweenSpans = this.subSequence(i, next)
        if (spans.isNotEmpty()) {
            // A null userId is written as data-id="null", which getMentionedUsers later skips.
            val mentionedString = getMentionString(rawTextBetweenSpans.toString(), spans.first().userId)
            result.append(mentionedString)
            logd("recordDetailsDescription", "append : $rawTextBetweenSpans -> $mentionedString")
        } else {
            result.append(rawTextBetweenSpans)
            logd("recordDetailsDescription", "append : $rawTextBetweenSpans")
        }
        i = next
    }
    logd("recordDetailsDescription", "final : $result")

    return result.toString()
}

/**
 * Does nothing when the fragment has no view.
 */
fun Fragment.snap(message: String) {
    view?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_LONG)
        (snackbar.view.findViewById(R.id.snackbar_text) as TextView).typeface = FontsManager.regularFont.value
        snackbar.show()
    }
}

/**
 * 3725000 ms gives "1:02:05" and 65000 gives "01:05". Zero, negative values and a full day or more
 * all give "00:00".
 */
fun Int.stringForTime(): String {
    if (this > 0 && this < 24 * 60 * 60 * 1000) {
        val totalSeconds = this / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600
        val mFormatBuilder = StringBuilder()
        val mFormatter = Formatter(mFormatBuilder, Locale.getDefault())
        val result = if (hours > 0) {
            mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            mFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
        return result
    }
    return "00:00"
}

/**
 * Returns true when this date, shifted forward by both khronos Durations, still lies before the
 * current moment.
 */
fun Date.isBirthDateAllowed(): Boolean {
    return plus(Duration(1, 13)).plus(Duration(5, 1)).before(Date())
}

/**
 * Catches Exception only, so Errors still propagate.
 */
inline fun <T> T.runUnsafe(action: () -> Unit) {
    try {
        action()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * A null result means either that an exception was caught or that the action itself returned null.
 */
inline fun <T, R> T.runUnsafeNullable(action: () -> R): R? {
    var result: R? = null
    try {
        result = action()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

/**
 * The timer runs on RxJava's default scheduler and action runs on the main thread. Unsubscribing
 * the returned Subscription before interval elapses cancels it.
 */
fun <T> T.delay(interval: Long, action: () -> Unit): Subscription {
    return Observable.timer(interval, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { action() }
}

/**
 * Returns false when the service or the active network is missing; only the network type is
 * compared.
 */
fun isWifiNetwork(): Boolean {
    val connectivityManager = App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
    val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
    activeNetwork?.isConnectedOrConnecting
    return activeNetwork?.type == ConnectivityManager.TYPE_WIFI
}

/**
 * Nothing happens when the context is null.
 */
fun openLinkInBrowser(url: String, context: Context? = App.context) {
    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    context?.startActivity(browserIntent)
}

/**
 * Returns null for any throwable that is not a CustomHttpError.
 */
fun Throwable.httpCode(): Int? {
    return (this as? CustomHttpError)?.code
}

fun Throwable.errorReason(): ErrorReason? {
    return (this as? CustomHttpError)?.reason
}

/**
 * The cast to T is unchecked because T is erased, so a wrong T only shows up where the caller uses
 * the value.
 */
fun <T> Throwable.body(): T? {
    return (this as? CustomHttpError)?.body as? T
}

/**
 * A null value leaves the key untouched, so an earlier value stored under that name stays.
 */
fun Bundle.putIntNullable(name: String, value: Int?) {
    if (value != null)
        putInt(name, value)
}

/**
 * containsKey tells a stored 0 apart from a missing key, which getInt alone would both report as
 * 0.
 */
fun Bundle.getIntNullable(name: String): Int? {
    val isKeyPresent = containsKey(name)
    return if (isKeyPresent) getInt(name) else null
}

/**
 * Throws NullPointerException when the bundle is null or holds nothing under name.
 */
fun <T> Bundle?.getItem(name: String): T {
    return getItemNullable(name)!!
}

fun <T> Bundle?.getItemNullable(name: String): T? {
    return this?.getSerializable(name) as? T
}

/**
 * null copies an empty string; the clip label is "App Link".
 */
fun Context.copyToClipBoard(value: String?) {
    val clipboard: ClipboardManager? = this.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val clip = ClipData.newPlainText("App Link", value ?: "")
    clipboard?.setPrimaryClip(clip)
}

/**
 * Reports portrait when there is no context, and for any orientation other than landscape.
 */
fun Fragment.isPortraitMode(): Boolean {
    return (context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT) != Configuration.ORIENTATION_LANDSCAPE
}
