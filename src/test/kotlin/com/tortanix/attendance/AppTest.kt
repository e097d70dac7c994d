package com.tortanix.attendance

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsLogin() {
        for (t in listOf("童安智接", "王老师", "李老师", "陈老师")) assertTrue(t, rule.sees(t))
    }

    @Test fun loginStoresSessionAndShowsHome() {
        rule.tap("王老师")
        assertTrue(rule.sees("验证中"))
        rule.waitUntil(5_000) { rule.c.session != null }
        assertEquals("王老师", Store.get(rule.activity).getSession()?.name)
        rule.waitForIdle()
        assertTrue(rule.sees("值班：王老师"))
        println("online=${rule.c.online} sync=${rule.c.syncText}")
    }
}
