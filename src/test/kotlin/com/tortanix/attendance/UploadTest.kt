/*
 * Runs the whole app on Robolectric against the upload server stub: tests log in, save the stub's
 * URL through the status screen, scan or enter children, then wait until the controller's store
 * and the stub's events agree. Host marks the network online and Stub starts before the activity,
 * so the controller sees both at launch. SyncServiceTest checks the service path alone, with Store
 * seeded directly.
 */
package com.tortanix.attendance

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** The upload, confirmation, connectivity and update jobs against the upload server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadTest {
    /**
     * Rule order matters: the Store reset and network setup must come before the activity starts
     * at order 2.
     */
    @get:Rule(order = 0) val host = Host(online = true)
    @get:Rule(order = 1) val stub = Stub()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read afresh on each use, so every poll sees the controller's latest list.
     */
    private val events get() = rule.c.store.getEvents()

    private fun scan(name: String) {
        // Index 0 picks the first node with the name, not the topmost as tap does by default; the
        // result dialog is then closed.
        rule.tap(name, 0)
        rule.tap("关闭")
    }

    /**
     * A scan made while an upload runs waits for the controller's 10 s tick, so the main looper's
     * clock is let run on while waiting.
     */
    private fun awaitUploaded() {
        // Done only when every event is uploaded and no upload is still running, so later checks
        // see a settled store.
        rule.waitUntil(10_000) { idle(1_000); events.all { it.uploaded } && !rule.c.uploading }
        rule.waitForIdle()
    }

    @Test fun scanAndManualPhotoAreUploaded() {
        rule.login()
        rule.saveUploadUrl(stub.url)
        scan("孙明远")
        awaitUploaded()
        val held = stub.events().getJSONObject(events.single().eventId)
        assertEquals("S001", held.getString("studentId"))
        assertFalse("the device's file path stays on the device", held.has("photoLocalPath"))
        // The status line carries the count and the time as two-digit hours and minutes.
        assertTrue(rule.c.lastUploadText, rule.c.lastUploadText.matches(Regex("上传成功 1 条 · \\d\\d:\\d\\d")))
        assertTrue(rule.sees("数据已同步"))
        rule.manualEntryWithGalleryPhoto("中一班", "吴浩宇")
        awaitUploaded()
        val manual = events.last()
        assertEquals(stub.events().getJSONObject(manual.eventId).getString("photoUrl"), manual.photoUrl)
        // The bytes served at the photo URL equal the local file, so the photo arrived whole.
        assertTrue(File(manual.photoLocalPath).readBytes().contentEquals(URL(manual.photoUrl).readBytes()))
    }

    @Test fun failedUploadIsKeptAndSentNextTime() {
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // upload cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        rule.login()
        rule.saveUploadUrl("http://127.0.0.1:$closed/api/attendance/events")
        scan("郑可欣")
        // One failed try shows as a single attempt with an error, while the event stays pending.
        rule.waitUntil(10_000) { events.single().attempts == 1 && !rule.c.uploading }
        assertFalse(events.single().uploaded)
        assertTrue(events.single().lastError.isNotBlank())
        assertTrue(rule.c.lastUploadText, rule.c.lastUploadText.startsWith("上传失败："))
        // Saving a working URL lets the same event go on the next upload.
        rule.saveUploadUrl(stub.url)
        awaitUploaded()
        assertTrue(stub.events().has(events.single().eventId))
    }

    @Test fun withoutUploadUrlNothingIsSent() {
        rule.login()
        rule.saveUploadUrl("")
        scan("孙明远")
        assertTrue(rule.sees("未配置上传地址"))
        assertEquals("未配置上传地址，请在「记录与诊断」设置", rule.c.lastUploadText)
        // Without a URL no attempt is counted and the stub stays empty.
        assertEquals(0, events.single().attempts)
        assertEquals(0, stub.events().length())
    }

    @Test fun confirmationsReachServer() {
        rule.login()
        rule.saveUploadUrl(stub.url)
        scan("孙明远")
        scan("郑可欣")
        awaitUploaded()
        // Each name is tapped at its topmost node; one child is confirmed, the other marked with a
        // reason.
        rule.tap("孙明远")
        rule.tap("确认接送")
        rule.tap("郑可欣")
        rule.tap("标记异常")
        rule.tap("家长未到场")
        // Waits for both results to be synced, letting the clock run as in awaitUploaded.
        rule.waitUntil(10_000) { idle(1_000); events.all { it.confirmSynced } && !rule.c.uploading }
        rule.waitForIdle()
        val held = stub.events()
        assertEquals("confirmed", held.getJSONObject(events[0].eventId).getString("confirmStatus"))
        assertEquals("exception", held.getJSONObject(events[1].eventId).getString("confirmStatus"))
        assertEquals("家长未到场", held.getJSONObject(events[1].eventId).getString("confirmReason"))
        assertTrue(rule.sees("数据已同步"))
    }

    @Test fun goingOfflineKeepsEventsUntilTheNetworkReturns() {
        rule.login()
        rule.saveUploadUrl(stub.url)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val callbacks = shadowOf(cm).networkCallbacks
        val wifi = ShadowNetwork.newInstance(77)
        // A second network coming and going must not turn the app offline while the active one
        // remains.
        rule.runOnUiThread { callbacks.forEach { it.onAvailable(cm.activeNetwork!!); it.onAvailable(wifi); it.onLost(wifi) } }
        idle(); rule.waitForIdle()
        assertTrue("the other network still has internet", rule.c.online)
        // Losing the active network leaves none, so the offline banner shows.
        rule.runOnUiThread { callbacks.forEach { it.onLost(cm.activeNetwork!!) } }
        idle(); rule.waitForIdle()
        assertTrue(rule.sees("离线 · 已保存在本机"))
        scan("吴浩宇")
        assertFalse(rule.c.uploading)
        assertEquals(0, stub.events().length())
        // The network's return alone starts the upload of the stored event.
        rule.runOnUiThread { callbacks.forEach { it.onAvailable(cm.activeNetwork!!) } }
        idle()
        awaitUploaded()
        assertTrue(stub.events().has(events.single().eventId))
        assertTrue(rule.sees("数据已同步"))
    }

    @Test fun updateCheckAgainstVersionJson() {
        val versionJson = File(stub.dir, "version.json")
        fun publish(code: Int) = versionJson.writeText("""{"versionCode":$code,"versionName":"1.0.$code","url":"http://127.0.0.1:${stub.port}/app.apk","notes":"修复刷卡问题"}""")
        rule.login()
        rule.saveUploadUrl(stub.url)
        rule.tap("记录与诊断")
        publish(BuildConfig.VERSION_CODE + 1)
        rule.tap("检查更新")
        rule.waitUntil(10_000) { rule.sees("修复刷卡问题") }
        // The version name is 1.0 followed by the code, so v1.0.4 here means
        // BuildConfig.VERSION_CODE is 3.
        assertTrue(rule.sees("发现新版本 v1.0.4"))
        rule.tap("下载更新")
        // Downloading opens the package URL in a viewing activity and closes the notice.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1:${stub.port}/app.apk", opened.dataString)
        assertFalse(rule.sees("修复刷卡问题"))
        rule.tap("检查更新")
        rule.waitUntil(10_000) { rule.sees("修复刷卡问题") }
        rule.tap("稍后")
        assertFalse(rule.sees("修复刷卡问题"))
        publish(BuildConfig.VERSION_CODE)
        rule.tap("检查更新")
        rule.waitUntil(10_000) { rule.sees("已是最新版本") }
        // Stopping the stub's server makes the next check fail.
        stub.after()
        rule.tap("检查更新")
        rule.waitUntil(10_000) { rule.sees("检查失败：") }
    }
}

/** SyncService uploads in the foreground without the screen, only with an upload URL and a session. */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val stub = Stub()

    @Test fun uploadsOnlyWithUrlAndSession() {
        val store = Store.get(app)
        store.saveConfig(Config(uploadUrl = stub.url))
        store.addEvent(Event(eventId = "an-1", scannedAt = System.currentTimeMillis(), studentId = "S001"))
        // Without a session the service still goes foreground with its notification, yet uploads
        // nothing within a second.
        val loggedOut = Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(loggedOut.get()).lastForegroundNotification
        assertEquals("童安智接 · 同步守护中", notification.extras.getString(Notification.EXTRA_TITLE))
        Thread.sleep(1_000)
        assertFalse(store.getEvents().single().uploaded)
        loggedOut.destroy()

        store.saveSession(Session("T0931", "王老师", "大班主班", "poc-school", "iam-oidc", 0L))
        // Starting MainActivity with a session saved requests SyncService; Robolectric records the
        // request but does not run it, so the service is started by hand.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        Robolectric.buildService(SyncService::class.java).create().startCommand(0, 2)
        val deadline = System.currentTimeMillis() + 10_000
        // The upload runs off the test thread, so its result is polled for up to 10 s.
        while (!store.getEvents().single().uploaded && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(stub.events().has("an-1"))
    }
}
