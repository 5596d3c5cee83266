package com.ss

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.UserSettingsResponse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The host's part of a run under Robolectric: the stand-in server in-process, the setting that points
 * the app at it, and a phone's part (launch, tap, type, back, wait, look). It creates none of the
 * app's own classes: activities are started from intents, as Android would.
 */
class AppDriver {
    val server = StubServer()
    private var controller: ActivityController<out Activity>? = null
    val activity: Activity get() = controller!!.get()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun startServer(): AppDriver {
        val port = server.start(0)
        System.setProperty("ss.api.url", "http://127.0.0.1:$port/")
        return this
    }

    fun stop() {
        server.stop()
        System.clearProperty("ss.api.url")
    }

    /**
     * Starts the manifest's content providers (Android does so before any activity), then the launcher activity, or [intent],
     * on a touch-screen phone with 4 GB of free storage (mounted) and a back and a front camera.
     */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent? = null): AppDriver {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        for ((id, angle) in listOf(Camera.CameraInfo.CAMERA_FACING_BACK to 90, Camera.CameraInfo.CAMERA_FACING_FRONT to 270))
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = id; orientation = angle })
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(start)
        return this
    }

    /** Logs in at the server and stores the session as LoginFragment.onLoginSuccess does; the launcher then opens the hub. */
    fun signIn(login: String = "ada_sings", password: String = "secret123", gold: Boolean = false): AppDriver {
        if (gold) synchronized(server.store) { server.store.byLogin(login)!!.addProperty("gold", true) }
        val r = BackendManager.gson.fromJson(post("auth/login", "email=$login&password=$password"), LoginResponse::class.java)
        Pref.remember = true
        Pref.token = r.token
        Pref.user = r.user
        Pref.userSettings = r.user?.settings ?: UserSettingsResponse()
        Pref.email = login
        Pref.password = password
        launch().wait(4000)
        check(activity is MainActivity) { "signed in, but on ${activity.javaClass.simpleName}" }
        return this
    }

    /** A form POST to the stand-in server's API, as the member whose [token] it carries; returns the reply body. */
    fun post(path: String, form: String, token: String? = null): String {
        val c = URL("${server.baseUrl}/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.inputStream.reader().readText()
    }

    /** The app closed and opened again from the launcher: what it stored stays. */
    fun relaunch(): AppDriver {
        controller?.pause()?.stop()?.destroy()
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return this
    }

    /** [url] opened from another app: the activity the manifest resolves for it is started. */
    fun open(url: String): AppDriver {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = app.packageManager.resolveActivity(intent, 0) ?: error("no activity opens $url")
        start(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name))
        return this
    }

    /** A push message with a notification block and [data], handed to the manifest's messaging service as Firebase does while the app runs. */
    @Suppress("UNCHECKED_CAST")
    fun push(data: Map<String, String>): AppDriver {
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            ?: error("no messaging service in the manifest")
        val service = Robolectric.buildService(Class.forName(info.serviceInfo.name) as Class<Service>).create().get()
        val bundle = Bundle()
        data.forEach { (k, v) -> bundle.putString(k, v) }
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.n.title", app.applicationInfo.loadLabel(app.packageManager).toString())
        bundle.putString("gcm.n.body", data.entries.joinToString(" "))
        service.javaClass.getMethod("onMessageReceived", RemoteMessage::class.java).invoke(service, RemoteMessage(bundle))
        return wait(300)
    }

    /** A tap on the latest posted notification: its content intent is started. */
    fun tapNotification(): AppDriver {
        val manager = app.getSystemService(NotificationManager::class.java)
        val latest = shadowOf(manager).allNotifications.maxByOrNull { it.`when` } ?: error("no notification posted")
        start(shadowOf(latest.contentIntent).savedIntent)
        return this
    }

    /** A person taps "Allow" on the shown activity's latest permission request: granted, and the result delivered. */
    fun allow(): AppDriver {
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission asked on ${activity.javaClass.simpleName}")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return wait(300)
    }

    private var toastsSeen = 0
    private var logsSeen = 0

    /**
     * The app's messages since the last call: the latest toast shown, each shown field's error, and the realtime
     * channel's own log lines (common/thirdparty/pusher/Pusher.kt).
     */
    fun messages(): List<String> {
        val toast = ShadowToast.getTextOfLatestToast()?.takeIf { ShadowToast.shownToastCount() > toastsSeen }
        toastsSeen = ShadowToast.shownToastCount()
        val errors = roots().flatMap { root -> all(root).filterIsInstance<TextView>().mapNotNull { it.error?.toString() }.toList() }
        val allLogs = ShadowLog.getLogs()
        val logs = allLogs.drop(logsSeen).map { it.msg }.filter { it.startsWith("pusher:") || it.startsWith("State changed to") }
        logsSeen = allLogs.size
        return listOfNotNull(toast?.let { "toast: $it" }) + errors.map { "error: $it" } + logs.map { "log: $it" }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Lets the main looper and the server's replies run for [ms] of app time, as the display hands each shown
     * TextureView its surface and a previewing camera delivers its frames; follows started activities.
     */
    fun wait(ms: Long = 1500): AppDriver {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            roots().flatMap { root -> all(root).filterIsInstance<TextureView>().filter { it.surfaceTexture == null }.toList() }.forEach {
                val surface = SurfaceTexture(0)
                it.setSurfaceTexture(surface)
                it.surfaceTextureListener?.onSurfaceTextureAvailable(surface, it.width, it.height)
            }
            HostCamera.previewing?.preview(50)
            Thread.sleep(20)
            val next = shadowOf(app).nextStartedActivity
            if (next != null && next.component?.packageName == app.packageName) start(next)
            left -= 50
        }
        return this
    }

    private fun topDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(topDialog()?.window?.decorView, activity.window.decorView)

    private fun all(v: View): Sequence<View> = sequence {
        if (!v.isShown) return@sequence
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /** A shown view by id name, else by its text (case ignored). */
    fun find(token: String): View? {
        val id = app.resources.getIdentifier(token, "id", app.packageName)
        for (root in roots()) {
            val views = all(root).toList()
            views.firstOrNull { id != 0 && it.id == id }?.let { return it }
            views.firstOrNull { it is TextView && it.text.toString().trim().equals(token, true) }?.let { return it }
        }
        return null
    }

    fun tap(token: String): AppDriver {
        val v = find(token) ?: error("nothing shown named '$token' on ${activity.javaClass.simpleName}: ${texts()}")
        var target: View? = v
        while (target != null && !target.isClickable) target = target.parent as? View
        if (target != null) target.performClick()
        // Nothing clickable holds it and it takes no click itself: the finger lands on the top-most clickable view inside it.
        else if (!v.performClick()) topClickable(v)?.performClick()
        return wait(300)
    }

    private fun topClickable(v: View): View? =
        if (v is ViewGroup) (v.childCount - 1 downTo 0).map { v.getChildAt(it) }.filter { it.isShown }
            .firstNotNullOfOrNull { if (it.isClickable) it else topClickable(it) } else null

    /** Types into the field [token] names, or into the first field inside the view it names (a compound input). */
    fun type(token: String, text: String): AppDriver {
        val found = find(token)
        val v = found as? EditText ?: (found as? ViewGroup)?.let { all(it).filterIsInstance<EditText>().firstOrNull() }
            ?: error("no field '$token' on ${activity.javaClass.simpleName}: ${texts()}")
        v.setText(text)
        return wait(100)
    }

    fun back(): AppDriver {
        activity.onBackPressed()
        return wait(300)
    }

    /** The texts a person sees now, top dialog first. */
    fun texts(): List<String> = roots().flatMap { root ->
        all(root).filterIsInstance<TextView>().map { it.text.toString().trim() }.filter { it.isNotEmpty() }.toList()
    }

    fun screenshot(file: File) {
        val root = topDialog()?.window?.decorView ?: activity.window.decorView
        val w = root.width.coerceAtLeast(1)
        val h = root.height.coerceAtLeast(1)
        val drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(drawn))
        // What the window leaves clear (a TextureView drawn without hardware clears its area) shows the display's black.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLACK)
        Canvas(bitmap).drawBitmap(drawn, 0f, 0f, null)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
