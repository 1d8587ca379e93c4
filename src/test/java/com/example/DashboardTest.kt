/*
 * Drives the home screen under Robolectric against the TestBackend double. Each test registers
 * answers per action and stores a session with loginAs, then launches MainActivity, so answers and
 * session must be in place before launch. The checks cover the text shown, awaited with
 * waitForText because answers come from other threads, and the JSON the app sent.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Clock in/out, approval status, geofence card, attendance history. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun clockInThenOutSendsTheLocationAndShowsTheMessages() {
        // Both handlers echo a field of the request, so the messages prove that the time and the
        // regId (R1, the loginAs default) reached the server.
        backend.on("clockin") { ok().put("message", "In at ${it.getString("time")}") }
        backend.on("clockout") { ok().put("message", "Out for ${it.getString("regId")}") }
        backend.loginAs("User")
        backend.launchMain()
        compose.onNodeWithText("Clock In").performClick()
        compose.waitForText("In at ", substring = true)
        // single() also fails if the click sent clockin more than once.
        assertEquals("28.6139,77.2090", backend.sent("clockin").single().getString("location"))
        compose.onNodeWithText("Clock Out").performClick()
        compose.waitForText("Out for R1")
        assertEquals("28.6139,77.2090", backend.sent("clockout").single().getString("location"))
    }

    @Test fun approvalStatusShowsTheServersValue() {
        backend.on("get_approval_status") { ok().put("approved", "PENDING") }
        backend.loginAs("User")
        backend.launchMain()
        compose.waitForText("Approval: PENDING")
    }

    /**
     * loginAs stores APPROVED, so seeing PENDING shows that a failed answer falls back to PENDING
     * rather than keeping the stored status.
     */
    @Test fun aFailedApprovalCheckIsNotTakenForApproved() {
        backend.loginAs("User") // the double answers get_approval_status with a failure
        backend.launchMain()
        compose.waitForText("Approval: PENDING")
    }

    @Test fun geofenceCardShowsProfileCoordinatesShiftAndDistance() {
        backend.on("get_profile") {
            // Shift times come in two shapes, a bare 9:30 and an ISO timestamp whose date part is
            // ignored. Both must render as 12-hour times, 09:30 AM and 06:00 PM.
            ok().put("profile", JSONObject().put("Office Latitude", "28.7041").put("Office Longitude", "77.1025")
                .put("Shift Start Time", "9:30").put("Shift End Time", "1899-12-30T18:00:00.000Z"))
        }
        backend.loginAs("User")
        backend.launchMain()
        compose.waitForText("Office: 28.7041, 77.1025")
        compose.onNodeWithText("Shift: 09:30 AM – 06:00 PM").assertExists()
        // The expected 77.209 has no trailing zero, so the device position is shown as a formatted
        // number.
        compose.waitForText("You: 28.6139, 77.209")
        // The two points lie roughly 14.4 km apart. Only the leading digits 144 are matched, so
        // the figure's rounding and unit are left open.
        compose.waitForText("Distance to office: 144", substring = true)
    }

    @Test fun attendanceRowsShowTimesAndLocationsAndOpenShiftsAreNotCompleted() {
        // The second row has an empty checkOut and no locations, which stands for a shift that is
        // still open.
        backend.on("get_attendance") {
            ok().put("logs", JSONArray()
                .put(JSONObject().put("date", "2026-12-14").put("checkIn", "09:01:00 AM").put("checkOut", "06:02:00 PM")
                    .put("checkInLocation", "28.61,77.20").put("checkOutLocation", "28.62,77.21"))
                .put(JSONObject().put("date", "2026-12-15").put("checkIn", "09:05:00 AM").put("checkOut", "")))
        }
        backend.loginAs("User")
        backend.launchMain()
        compose.onNodeWithText("Attendance").performClick()
        compose.waitForText("2026-12-15")
        listOf("2026-12-14", "09:01:00 AM", "06:02:00 PM", "GPS: 28.61,77.20", "GPS: 28.62,77.21", "09:05:00 AM")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // There is exactly one Completed label: the closed 2026-12-14 row gets it, and the open
        // 2026-12-15 row must not.
        assertEquals(1, compose.onAllNodesWithText("Completed").fetchSemanticsNodes().size)
        // Every attendance request, repeats included, must carry the logged-in regId.
        assertTrue(backend.sent("get_attendance").all { it.getString("regId") == "R1" })
    }
}
