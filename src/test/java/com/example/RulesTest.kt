/*
 * Exercises NetworkService's response parsing and SessionManager's stored rules (leave balances,
 * session expiry and the pending sync queue) directly, with no activity or server.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on that need no screen. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val session = SessionManager(ApplicationProvider.getApplicationContext())

    @Test fun parsesCleanWrappedAndMissingJson() {
        // Surrounding whitespace is trimmed, and a JSON object embedded in other text is cut out
        // of it.
        assertEquals("a", NetworkService.parseResponseToJson(" {\"regId\":\"a\"} ").getString("regId"))
        assertEquals(7, NetworkService.parseResponseToJson("<html>x {\"n\":7} y</html>").getInt("n"))
        // When the text holds no object at all, a failure object is built whose message includes
        // the raw text.
        val bad = NetworkService.parseResponseToJson("Service unavailable")
        assertFalse(bad.getBoolean("success"))
        assertTrue(bad.getString("message").contains("Service unavailable"))
    }

    private fun leave(regId: String, type: String, days: Int, status: String) = JSONObject()
        .put("regId", regId).put("type", type).put("days", days).put("status", status)

    @Test fun balancesSubtractOnlyTheUsersApprovedDaysAndNeverGoBelowZero() {
        session.syncLeaveConfig(10, 3)
        session.syncLeavesFromServer(listOf(
            leave("R1", "Casual Leave", 4, "APPROVED"),
            leave("R1", "Casual Leave", 2, "PENDING"),
            leave("R1", "Medical Leave", 5, "APPROVED"),
            leave("R2", "Casual Leave", 3, "APPROVED")
        ))
        // For R1, casual is 10 − 4 approved = 6 with the pending 2 ignored, and medical would be 3
        // − 5 = −2, so it is held at 0. R2's 3 days count only for R2, giving 7 and 3.
        assertEquals(mapOf("CL" to 6, "ML" to 0), session.getLeaveBalances("R1"))
        assertEquals(mapOf("CL" to 7, "ML" to 3), session.getLeaveBalances("R2"))
    }

    @Test fun sessionExpiresAfter24Hours() {
        session.saveSession("R1", "Asha", "", "User")
        // At 23 hours the session is still valid. At exactly 24 hours it has expired, and
        // checkSessionTimeout also logs the user out.
        session.loginTimestamp = System.currentTimeMillis() - 23 * 3600_000L
        assertFalse(session.checkSessionTimeout())
        assertTrue(session.isLoggedIn)
        session.loginTimestamp = System.currentTimeMillis() - 24 * 3600_000L
        assertTrue(session.checkSessionTimeout())
        assertFalse(session.isLoggedIn)
    }

    @Test fun pendingSyncQueueKeepsOrderWithoutDuplicates() {
        session.addPendingSyncEvent("a")
        session.addPendingSyncEvent("b")
        // A repeated event is dropped, and a keeps its first position.
        session.addPendingSyncEvent("a")
        assertEquals(listOf("a", "b"), session.getPendingSyncEvents())
        session.removePendingSyncEvent("a")
        assertEquals(listOf("b"), session.getPendingSyncEvents())
    }
}
