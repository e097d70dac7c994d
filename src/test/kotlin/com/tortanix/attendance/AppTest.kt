/*
 * Robolectric UI tests that launch MainActivity under a Compose rule and drive it as a teacher
 * would. They cover login, direction switching, NFC reads, simulated scans, verification, card
 * binding, manual entries with photos, the recent list and the status screen. Each test checks the
 * controller's state and the stored events or settings, along with toasts and on-screen text. The
 * Host rule has the lower order, so it wraps the activity rule and its setup is in place before
 * the activity starts. NoNfcTest builds it with NFC turned off to cover the fallback path.
 */
package com.tortanix.attendance

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so every use re-reads the store and sees events added since the previous
     * line.
     */
    private val events get() = rule.c.store.getEvents()
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * The direction depends on the clock, so expected texts that include it are built from the
     * controller's current direction.
     */
    private val dirLabel get() = Fmt.dirLabel(rule.c.direction)

    @Test fun startShowsLogin() {
        // The login screen shows the app name, the heading and one button per teacher.
        for (t in listOf("童安智接", "教师登录", "王老师", "李老师", "陈老师")) assertTrue(t, rule.sees(t))
    }

    @Test fun loginStoresSessionStartsSyncAndShowsHome() {
        rule.tap("王老师")
        assertTrue(rule.sees("验证中"))
        // Login completes asynchronously, hence the wait of up to five seconds before the test
        // checks the stored session and the started SyncService.
        rule.waitUntil(5_000) { rule.c.session != null }
        assertEquals("T0931", Store.get(app).getSession()?.employeeNo)
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        rule.waitForIdle()
        assertTrue(rule.sees("值班：王老师"))
        assertTrue(rule.sees("请刷卡"))
    }

    @Test fun logoutReturnsToLogin() {
        rule.login()
        rule.tap("记录与诊断")
        rule.tap("退出登录")
        assertNull(Store.get(app).getSession())
        assertTrue(rule.sees("教师登录"))
    }

    @Test fun directionTapSwitchesToManualAndBackToAuto() {
        rule.login()
        val auto = rule.c.direction
        // Whichever direction the clock picked, the test taps the other one first and then the
        // original to return to automatic.
        val other = if (auto == "in") "out" else "in"
        rule.tap(Fmt.dirLabel(other))
        assertEquals(other, rule.c.direction)
        assertEquals("已切换为手动${Fmt.dirLabel(other)}", toast)
        assertTrue(rule.sees("手动方向"))
        rule.tap(Fmt.dirLabel(auto))
        assertEquals(auto, rule.c.direction)
        assertTrue(rule.c.directionAuto)
        assertEquals("已恢复按时间自动判断", toast)
    }

    private fun readCard(uid: String) {
        // Turns the hex uid into raw bytes two digits at a time, so "04A1B2C3" becomes 0x04, 0xA1,
        // 0xB2, 0xC3.
        val id = uid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Tag.createMockTag is hidden API, visible against android-all; tech 1 is NFC_A.
        shadowOf(NfcAdapter.getDefaultAdapter(rule.activity)).dispatchTagDiscovered(Tag.createMockTag(id, intArrayOf(1), arrayOf(Bundle()), 0L))
        // Lets pending main-looper work run, then waits for Compose to settle before any
        // assertion.
        idle()
        rule.waitForIdle()
    }

    @Test fun nfcTagRecordsEventShowsPanelSpeaksAndIgnoresRepeat() {
        rule.login()
        assertEquals("ready", rule.c.nfcState)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not report initialisation on its own, so success is delivered by
        // hand before anything is spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        readCard("04A1B2C3")
        val ev = events.single()
        assertEquals("S001", ev.studentId)
        assertEquals("NfcA", ev.techs)
        assertFalse(ev.simulated)
        assertEquals("孙明远，$dirLabel", shadowOf(tts).lastSpokenText)
        assertTrue(rule.sees("5s"))
        // One simulated second moves the countdown from 5s to 4s. A second read of the same card
        // while the panel is open adds no event.
        idle(1000); rule.waitForIdle()
        assertTrue(rule.sees("4s"))
        readCard("04A1B2C3")
        assertEquals(1, events.size)
        // After 4.5 more seconds the panel is closed. An unbound uid then gives a toast and an
        // unknown event.
        idle(4500)
        assertNull(rule.c.big)
        readCard("0411223344")
        assertEquals("未绑定卡，请先绑定幼儿", toast)
        assertTrue(events.last().unknown)
        assertTrue(rule.sees("卡号 0411223344 · NfcA"))
    }

    @Test fun simulatedScanOfChosenChildAndUnknownCard() {
        rule.login()
        // A chip tap records a simulated scan of that child and opens the panel.
        rule.tap("郑可欣", 0)
        assertEquals("S002", events.single().studentId)
        assertTrue(events.single().simulated)
        assertEquals("郑可欣", rule.c.big?.name)
        rule.tap("关闭")
        rule.tap("模拟刷卡 · 郑可欣")
        assertEquals(2, events.count { it.studentId == "S002" })
        rule.tap("关闭")
        rule.tap("模拟未绑定卡")
        // The unbound button uses a fixed uid, which the unbound card then shows.
        assertEquals("04DEADBE", events.last().uidHex)
        assertTrue(rule.c.isUnknown)
        assertTrue(rule.sees("卡号 04DEADBE"))
    }

    @Test fun bigPanelPhoneToggleRepeatWarningAndVerify() {
        rule.login()
        rule.tap("孙明远", 0)
        // The masked number switches to the full one and back on each tap.
        rule.tap("130****0001")
        assertTrue(rule.sees("130 0000 0001"))
        rule.tap("130 0000 0001")
        assertTrue(rule.sees("130****0001"))
        rule.tap("关闭")
        assertNull(rule.c.big)
        rule.tap("模拟刷卡 · 孙明远")
        // A second scan of the same child on the same day carries a repeat warning. 核对接送 then
        // hands the panel's event to the verify sheet.
        assertTrue(rule.sees("今日第 2 次$dirLabel · 请注意核对"))
        rule.tap("核对接送")
        assertNull(rule.c.big)
        assertEquals(events.last().eventId, rule.c.verify?.eventId)
        assertTrue(rule.sees("今日第 2 次$dirLabel"))
    }

    @Test fun verifyConfirmsOrMarksException() {
        rule.login()
        rule.tap("孙明远", 0)
        rule.tap("核对接送")
        rule.tap("确认接送")
        assertEquals("confirmed", events.single().confirmStatus)
        assertEquals("已确认", rule.c.recentItems.single().statusText)
        assertTrue(rule.sees("已确认"))
        // A confirmed row no longer opens verification.
        rule.tap("孙明远")
        assertNull("a confirmed row does not reopen", rule.c.verify)
        rule.tap("郑可欣", 0)
        rule.tap("核对接送")
        rule.tap("标记异常")
        // 返回 leaves the reason list without marking anything; the second 标记异常 then picks a reason.
        rule.tap("返回")
        rule.tap("标记异常")
        rule.tap("非本人持卡")
        assertNull(rule.c.verify)
        assertEquals("exception", events.last().confirmStatus)
        assertEquals("非本人持卡", events.last().confirmReason)
        assertEquals("异常", rule.c.recentItems.first().statusText)
    }

    @Test fun bindUnknownCardThenMatchedEventAndPanel() {
        rule.login()
        rule.tap("模拟未绑定卡")
        rule.tap("未绑定卡")
        // While the card is unbound its row only shows a toast. After binding, the same row
        // reports the entry as history.
        assertEquals("这张卡还未绑定", toast)
        rule.tap("选择幼儿")
        rule.tap("吴浩宇 · 中一班")
        assertTrue(rule.sees("绑定给：吴浩宇"))
        rule.tap("绑定此卡")
        assertEquals("S011", Store.get(app).getBindings()["04DEADBE"])
        assertEquals("S011", events.last().studentId)
        assertEquals("吴浩宇", rule.c.big?.name)
        assertFalse(rule.sees("绑定此卡"))
        rule.tap("关闭")
        rule.tap("未绑定卡")
        assertEquals("该卡已绑定，本条为历史记录", toast)
    }

    @Test fun manualEntryNeedsChildAndPhotoThenRecordsConfirmedEvent() {
        rule.login()
        rule.tap("人工登记")
        rule.tap("提交登记")
        assertEquals("请选择幼儿", toast)
        rule.tap("中一班")
        rule.tap("冯佳怡")
        rule.tap("大一班")
        // Switching class after picking a child resets childId to empty.
        assertEquals("changing class clears the child", "", rule.c.manual?.childId)
        rule.tap("中一班")
        rule.tap("冯佳怡")
        rule.tap("提交登记")
        assertEquals("请先拍摄合影", toast)
        rule.tap("卡片丢失")
        rule.onNode(hasSetTextAction()).performTextInput("奶奶代接")
        rule.pickFromGallery()
        val photo = File(rule.c.manual!!.photoPath)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(photo.path, it) }
        // Decodes only the bounds, to check that the gallery photo was scaled so its longer side
        // is 1280.
        assertEquals("compressed to 1280 at most", 1280, maxOf(size.outWidth, size.outHeight))
        rule.tap("提交登记")
        val ev = events.single()
        assertEquals(listOf("S012", "confirmed", "卡片丢失", "奶奶代接", photo.path), listOf(ev.studentId, ev.confirmStatus, ev.manualReason, ev.manualNote, ev.photoLocalPath))
        assertTrue(ev.manual)
        assertEquals("冯佳怡", rule.c.big?.name)
        assertFalse("a manual entry needs no verification", rule.sees("核对接送"))
        rule.tap("关闭")
        rule.tap("合影")
        rule.onNodeWithContentDescription("合影").assertExists()
        rule.tap("关闭")
        assertNull(rule.c.photoViewer)
    }

    @Test fun manualPhotoFromCamera() {
        rule.login()
        rule.tap("人工登记")
        rule.tap("拍摄合影")
        val req = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        val out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes a JPEG where the camera intent asked for output, named after the last segment of
        // the EXTRA_OUTPUT uri, before delivering RESULT_OK.
        val file = jpeg(File(app.filesDir, "photos/${out.lastPathSegment}"))
        shadowOf(rule.activity).receiveResult(req.intent, Activity.RESULT_OK, null)
        // The photo is handled asynchronously, so the test waits up to ten seconds for photoPath.
        rule.waitUntil(10_000) { rule.c.manual?.photoPath == file.absolutePath }
        assertEquals("合影已保存到本机", toast)
    }

    @Test fun recentListNewestFirstWithPendingCountAndRowOpensVerify() {
        rule.login()
        // Child indexes 0, 1, 2, 3, 4, 0 give six events but five rows, newest first: child 0,
        // then 4, 3, 2 and 1.
        for (i in listOf(0, 1, 2, 3, 4, 0)) {
            rule.tap(Roster.children[i].name, 0)
            rule.tap("关闭")
        }
        assertEquals(listOf("孙明远", "韩思琪", "冯佳怡", "吴浩宇", "郑可欣"), rule.c.recentItems.map { it.name })
        assertTrue(rule.sees("6 条"))
        assertTrue(rule.sees("待核对 6"))
        rule.tap("郑可欣")
        // Child 1's row points at the second stored event, its only one.
        assertEquals(events[1].eventId, rule.c.verify?.eventId)
    }

    @Test fun statusScreenSavesConfigTogglesVoiceAndShowsRecords() {
        rule.login()
        rule.tap("孙明远", 0)
        rule.tap("关闭")
        rule.tap("记录与诊断")
        assertTrue(rule.sees("今日记录"))
        assertTrue(rule.sees("孙明远"))
        assertTrue(rule.sees("scans  1"))
        assertTrue(rule.sees("scan 04A1B2C3 孙明远"))
        // Index 1 is the school id field, the second text input on the screen.
        val school = rule.onAllNodes(hasSetTextAction())[1]
        school.performTextClearance()
        school.performTextInput("kg-7")
        rule.tap("保存配置")
        assertEquals("kg-7", Store.get(app).getConfig().schoolId)
        school.performTextClearance()
        rule.tap("保存配置")
        assertEquals("配置已保存", toast)
        // Saving a blank school id stores the default rather than an empty value.
        assertEquals("poc-school", Store.get(app).getConfig().schoolId)
        rule.tap("已开启")
        assertFalse(Store.get(app).getVoiceOn())
        assertTrue(rule.sees("已关闭"))
    }
}

@RunWith(RobolectricTestRunner::class)
class NoNfcTest {
    @get:Rule(order = 0) val host = Host(nfc = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun withoutNfcTheRetryScansTheSelectedChild() {
        rule.login()
        // Without NFC the scan card offers 模拟重试, which scans the default selected child.
        assertTrue(rule.sees("本机没有 NFC"))
        rule.tap("模拟重试")
        assertEquals("S001", rule.c.store.getEvents().single().studentId)
    }
}
