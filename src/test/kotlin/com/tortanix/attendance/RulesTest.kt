/*
 * Drives Store, Uploader and UpdateChecker directly, with no activity: each test seeds the store,
 * calls one job, then reads the store or the stub's saved events back. Host clears the Store
 * singleton before Stub starts, so every test begins with an empty store and a server holding
 * nothing.
 */
package com.tortanix.attendance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The storage, upload and update rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val stub = Stub()

    private val store get() = Store.get(app)

    @Test fun eventJsonRoundTripsAndUploadDropsLocalPath() {
        // Every field differs from its default, so a field lost by toJson or fromJson would fail
        // the round trip.
        val ev = Event(eventId = "anm-1", scannedAt = 5L, direction = "out", manual = true, manualReason = "未带卡", operator = "王老师",
            operatorEmpNo = "T0931", confirmStatus = "exception", confirmReason = "非本人持卡", confirmSynced = true,
            photoLocalPath = "/p.jpg", attempts = 2, lastError = "HTTP 500")
        assertEquals(ev, Event.fromJson(ev.toJson()))
        assertFalse(ev.toUploadJson().has("photoLocalPath"))
        assertEquals(Event(), Event.fromJson(org.json.JSONObject()))
    }

    @Test fun storeKeepsNewest500EventsAndRejectsBlankSession() {
        // Of 502 saved events the newest 500 remain: e1 and e2 are dropped, so e3 comes first.
        store.saveEvents((1..502).map { Event(eventId = "e$it") })
        assertEquals(500, store.getEvents().size)
        assertEquals("e3", store.getEvents().first().eventId)
        // A session whose second field is blank is refused, so getSession gives null.
        store.saveSession(Session("T1", " ", "", "", "", 0L))
        assertNull(store.getSession())
    }

    @Test fun confirmUrlReplacesTheEventsSegment() {
        // The events segment is found in any case and with spaces around it; where there is none,
        // confirmations is appended.
        assertEquals("http://h/api/confirmations", Uploader.confirmUrl("http://h/api/events/"))
        assertEquals("http://h/api/confirmations", Uploader.confirmUrl(" http://h/api/EVENTS "))
        assertEquals("http://h/api/confirmations", Uploader.confirmUrl("http://h/api/"))
    }

    @Test fun uploadSendsTwoPhotosAndThirtyOthersPerCall() {
        store.saveConfig(Config(uploadUrl = stub.url))
        val photo = jpeg(File(app.filesDir, "photos/p.jpg"), 40, 30).path
        // 3 photo events plus 31 plain ones: one call sends 2 with photos and 30 without, 32 in
        // all, leaving p3 and e31 pending.
        store.saveEvents((1..3).map { Event(eventId = "p$it", photoLocalPath = photo) } + (1..31).map { Event(eventId = "e$it") })
        assertEquals(Uploader.Outcome(32, ""), Uploader.uploadPending(store))
        assertEquals(listOf("p3", "e31"), store.getEvents().filter { !it.uploaded }.map { it.eventId })
        // The photo URL ends in the event id p1, not in the local file name p.jpg.
        assertTrue(store.getEvents().first().photoUrl.endsWith("/photos/p1.jpg"))
    }

    @Test fun missingPhotosAreMarkedOnTheirEventsAndTheRestStillGoes() {
        store.saveConfig(Config(uploadUrl = stub.url))
        val photo = jpeg(File(app.filesDir, "photos/p.jpg"), 40, 30).path
        store.saveEvents(listOf(Event(eventId = "g1", photoLocalPath = "/gone.jpg"), Event(eventId = "g2", photoLocalPath = "/gone.jpg"),
            Event(eventId = "p1", photoLocalPath = photo), Event(eventId = "e1")))
        // g1 and g2 lack their file: only p1 and e1 go, with no overall error, while each missing
        // one gets an attempt and the missing-file message.
        assertEquals(Uploader.Outcome(2, ""), Uploader.uploadPending(store))
        assertEquals(listOf("g1", "g2"), store.getEvents().filter { !it.uploaded }.map { it.eventId })
        assertEquals(listOf(1, 1, 0, 0), store.getEvents().map { it.attempts })
        assertEquals("合影文件缺失", store.getEvents().first().lastError)
        assertEquals("only missing photos are left", Uploader.Outcome(0, "合影文件缺失"), Uploader.uploadPending(store))
    }

    @Test fun onlyFinalResultsOfUploadedEventsAreSynced() {
        store.saveConfig(Config(uploadUrl = stub.url))
        store.saveEvents(listOf(Event(eventId = "a"), Event(eventId = "b"), Event(eventId = "c", confirmStatus = "confirmed")))
        Uploader.uploadPending(store)
        store.updateEvent("a") { it.copy(confirmStatus = "exception", confirmReason = "其他异常") }
        store.saveEvents(store.getEvents() + Event(eventId = "d", uploaded = true, confirmStatus = "confirmed"))
        // a, now an exception, and c count; b has no final result, so the total is 2.
        assertEquals("the server does not hold d", 2, Uploader.syncConfirmations(store))
        assertEquals(listOf(true, false, true, false), store.getEvents().map { it.confirmSynced })
        assertEquals("其他异常", stub.events().getJSONObject("a").getString("confirmReason"))
    }

    @Test fun updateNeedsANewerCodeAndADownloadUrl() {
        val json = File(stub.dir, "version.json")
        json.writeText("""{"versionCode":9,"versionName":"2.0","url":"http://x/a.apk","size":12}""")
        // Code 9 beats the installed 3 and a url is given, so an Info comes back with its absent
        // fields empty; without a url the same version gives null.
        assertEquals(UpdateChecker.Info(9, "2.0", "http://x/a.apk", "", "", 12L), UpdateChecker.check(stub.url, 3))
        json.writeText("""{"versionCode":9,"versionName":"2.0"}""")
        assertNull(UpdateChecker.check(stub.url, 3))
    }
}
