/*
 * Checks that a Field Supervisor can pick an employee in the console and clock them in and out,
 * with the requests made on the employee's behalf.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The supervisor console, logged in as a Supervisor. */
@RunWith(RobolectricTestRunner::class)
class SupervisorTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun supervisorClocksAChosenUserInAndOut() {
        // The console lists users from admin_get_users; R2 is the only one, so it is the one
        // chosen.
        backend.on("admin_get_users") { ok().put("users", JSONArray().put(JSONObject().put("regId", "R2").put("name", "Ravi Kumar").put("role", "User"))) }
        backend.on("clockin") { ok() }
        backend.on("clockout") { ok() }
        backend.loginAs("Field Supervisor", regId = "S1")
        backend.launchMain()
        compose.onNodeWithText("Supervisor Console").performClick()
        compose.waitForText("Ravi Kumar")
        compose.onNodeWithText("Ravi Kumar").performClick()
        compose.onNodeWithText("Clock In").performClick()
        // Regular Duty is named even though the test picks no duty.
        compose.waitForText("✓ Successfully clocked in Ravi Kumar for Regular Duty.")
        compose.onNodeWithText("Clock Out").performClick()
        compose.waitForText("✓ Successfully clocked out Ravi Kumar from Regular Duty.")
        // Both clock requests carry the chosen user's R2, not the supervisor's own S1.
        assertEquals(listOf("R2", "R2"), backend.received.filter { it.getString("action").startsWith("clock") }.map { it.getString("regId") })
    }
}
