/*
 * Calls NetworkService directly, without screens, against TestBackend. The tests pin down its
 * transport rules: a POST carries device and app fields, a GET sends its parameters as a query,
 * refusals and slow answers come back to the caller, and failed connections queue clock events for
 * a background sync. Shared state lives in NetworkService itself and in the api.url system
 * property, which the last test points away from the double and back.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @get:Rule val backend = TestBackend()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun postCarriesDeviceAndAppAndAnInactiveAnswerDeactivates() = runBlocking {
        // An appInactive flag on an unsuccessful answer must switch the app into its deactivated
        // state, carrying the server's message.
        backend.on("login") { JSONObject().put("success", false).put("appInactive", true).put("message", "Switched off") }
        NetworkService.login("R1", "1990-01-01")
        val sent = backend.sent("login").single()
        assertEquals("R1", sent.getString("regId"))
        // versionCode 2 is the value the app is expected to report next to the device fields.
        assertTrue(sent.has("deviceModel") && sent.has("deviceOS") && sent.getInt("versionCode") == 2)
        assertEquals(true, NetworkService.isDeactivatedState.value)
        assertEquals("Switched off", NetworkService.deactivationMessageState.value)
    }

    @Test fun getQueryCarriesActionAndParameters() = runBlocking {
        backend.on("get_grievances") { ok().put("grievances", org.json.JSONArray().put(JSONObject().put("id", "G1"))) }
        // The space in R 1 must survive query encoding, and the boolean arrives as the text true
        // because query values are strings.
        val list = NetworkService.getGrievances("R 1", true)
        assertEquals("G1", list.single().getString("id"))
        val q = backend.sent("get_grievances").single()
        assertEquals("R 1", q.getString("regId"))
        assertEquals("true", q.getString("isAdmin"))
    }

    @Test fun aRefusedOrLateClockAnswerIsShownAndNotQueued() = runBlocking {
        backend.on("clockin") { JSONObject().put("success", false).put("message", "Already clocked in") }
        backend.on("clockout") { JSONObject().put("success", false).put("message", "No open clock-in") }
        assertEquals("Already clocked in", NetworkService.clockIn(context, "R1", "Asha", "1,2", "2026-12-16", "09:00:00 AM").getString("message"))
        assertEquals("No open clock-in", NetworkService.clockOut(context, "R1", "1,2", "2026-12-16", "06:00:00 PM").getString("message"))
        // A 5.5 s delay must still be waited out, so the client's read timeout is longer than
        // that.
        backend.on("clockin") { Thread.sleep(5_500); ok().put("message", "Recorded late") }
        assertEquals("Recorded late", NetworkService.clockIn(context, "R1", "Asha", "1,2", "2026-12-17", "09:00:00 AM").getString("message"))
        // None of the three answers, refused or late, may be queued for a later retry.
        assertEquals(emptyList<String>(), SessionManager(context).getPendingSyncEvents())
        assertEquals(3, backend.received.size)
    }

    @Test fun offlineClockEventsAreQueuedThenSyncedOldestFirstUntilAFailure() = runBlocking {
        val session = SessionManager(context)
        // Port 1 on loopback refuses connections, so both clock calls fail and fall back to the
        // offline queue.
        System.setProperty("api.url", "http://127.0.0.1:1/exec")
        val res = NetworkService.clockIn(context, "R1", "Asha", "1,2", "2026-12-16", "09:00:00 AM")
        assertTrue(res.getString("message").contains("Saved Offline"))
        NetworkService.clockOut(context, "R1", "1,2", "2026-12-16", "06:00:00 PM")
        session.addPendingSyncEvent(JSONObject().put("action", "clockin").put("time", "later").toString())
        assertEquals(listOf("clockin", "clockout", "clockin"), session.getPendingSyncEvents().map { JSONObject(it).getString("action") })
        // Saving offline starts a sync pass that fails against the dead URL. Waiting for it to end
        // keeps it from running against the double below.
        while (NetworkService.isSyncingInProgress) Thread.sleep(100) // the pass started offline ends

        System.setProperty("api.url", backend.server.url("/exec").toString())
        backend.on("clockin") { ok() }
        backend.on("clockout") { JSONObject().put("success", false) }
        NetworkService.triggerBackgroundSync(context)
        while (backend.received.size < 2) Thread.sleep(50)
        // Waits until the first event is removed, then gives any extra request 300 ms to show up
        // before counting.
        while (session.getPendingSyncEvents().size > 2) Thread.sleep(50)
        Thread.sleep(300)
        assertEquals(listOf("clockin", "clockout"), backend.received.map { it.getString("action") })
        assertEquals("09:00:00 AM", backend.received[0].getString("time"))
        // The first clockin succeeded and left the queue. The clockout failed, which stops the
        // pass, so the later clockin is never sent.
        assertEquals(listOf("clockout", "clockin"), session.getPendingSyncEvents().map { JSONObject(it).getString("action") })
    }
}
