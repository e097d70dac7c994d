package com.tortanix.attendance

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File
import java.nio.file.Files
import java.time.Duration

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * The host's part before MainActivity starts: a clean Store singleton (it outlives a test's fresh
 * SharedPreferences), NFC hardware unless told not to, and, when [online], an active network with
 * internet (Robolectric's default network has none).
 */
class Host(private val nfc: Boolean = true, private val online: Boolean = false) : ExternalResource() {
    override fun before() {
        Store::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        if (nfc) {
            ShadowNfcAdapter.setNfcHardwareExists(true)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        }
        if (online) {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}

/** The upload server stand-in (stubs/upload_server.py) on a free port, with its own data folder. */
class Stub : ExternalResource() {
    val dir: File = Files.createTempDirectory("stub").toFile()
    private lateinit var proc: Process
    var port = 0
    val url get() = "http://127.0.0.1:$port/api/attendance/events"

    override fun before() {
        val log = File(dir, "log")
        proc = ProcessBuilder("python3", "stubs/upload_server.py", "0", dir.path).redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (port == 0 && System.currentTimeMillis() < deadline) {
            port = Regex("127.0.0.1:(\\d+)/").find(if (log.exists()) log.readText() else "")?.groupValues?.get(1)?.toInt() ?: 0
            Thread.sleep(50)
        }
    }

    public override fun after() { proc.destroyForcibly().waitFor() }

    /** The events the server holds, by eventId. */
    fun events(): JSONObject = File(dir, "events.json").let { if (it.exists()) JSONObject(it.readText()) else JSONObject() }
}

/** A JPEG of [w] x [h] in [f]. */
fun jpeg(f: File, w: Int = 2000, h: Int = 1500): File {
    f.parentFile?.mkdirs()
    f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 90)) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return f
}

val AppRule.c: AppController get() = activity.controller

/** Taps the [nth] node showing exactly [text]; by default the last, which is the topmost. */
fun AppRule.tap(text: String, nth: Int = -1) {
    val nodes = onAllNodesWithText(text)
    val node = nodes[if (nth < 0) nodes.fetchSemanticsNodes().size + nth else nth]
    runCatching { node.performScrollTo() } // as a user scrolls to it, where it lies in a scrolling column
    node.performClick()
    waitForIdle()
}

/** Enters an upload URL on the status screen, saves it and goes back home. */
fun AppRule.saveUploadUrl(url: String) {
    tap("记录与诊断")
    onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput(url) }
    tap("保存配置")
    tap("‹ 返回")
}

/** A manual entry for [child] of [cls] with a photo picked from the gallery (the picker's answer is the host's part). */
fun AppRule.manualEntryWithGalleryPhoto(cls: String, child: String) {
    tap("人工登记")
    tap(cls)
    tap(child)
    pickFromGallery()
    tap("提交登记")
}

fun AppRule.pickFromGallery() {
    tap("从相册选择")
    val req = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
    val picked = jpeg(File(app.cacheDir, "gallery.jpg"))
    shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    waitUntil(10_000) { c.manual?.photoPath?.isNotBlank() == true }
    waitForIdle()
}

fun AppRule.sees(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.login() {
    tap("王老师")
    waitUntil(5_000) { c.session != null }
    waitForIdle()
}

/** Lets the main looper's clock run on, for the controller's delayed work (countdown, IO hops). */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
