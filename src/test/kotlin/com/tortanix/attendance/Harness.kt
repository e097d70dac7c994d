package com.tortanix.attendance

import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import java.time.Duration

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The host's part before MainActivity starts: a clean Store singleton and, unless told not to, NFC hardware. */
class Host(private val nfc: Boolean = true) : ExternalResource() {
    override fun before() {
        Store::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        if (nfc) {
            ShadowNfcAdapter.setNfcHardwareExists(true)
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
                .setSystemFeature(PackageManager.FEATURE_NFC, true)
        }
    }
}

val AppRule.c: AppController get() = activity.controller

fun AppRule.tap(text: String, substring: Boolean = false) {
    onAllNodesWithText(text, substring)[0].performClick()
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
