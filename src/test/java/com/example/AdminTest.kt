package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Users, all attendance, tickets, bulletins and schema migration, logged in as Admin. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun admin() { backend.loginAs("Admin", regId = "A1") }

    private fun open(section: String) {
        backend.launchMain()
        compose.onNodeWithText(section).performClick()
    }

    private fun answerUsers() = backend.on("admin_get_users") {
        ok().put("users", JSONArray().put(JSONObject().put("regId", "R2").put("name", "Ravi Kumar").put("role", "User")
            .put("approved", "PENDING").put("Office Latitude", "28.6").put("Office Longitude", "77.2")))
    }

    @Test fun approvingAndMakingAdminSendTheirActions() {
        answerUsers()
        backend.on("admin_update_user_approval") { ok() }
        backend.on("admin_update_user_role") { ok() }
        open("Users")
        compose.waitForText("Approve")
        compose.onNodeWithText("Approve").performClick()
        compose.waitForText("✓ Registration ID R2 verification set to APPROVED.")
        compose.onNodeWithText("Make Admin").performClick()
        compose.waitForText("✓ Registration ID R2 role set to Admin.")
        assertEquals("APPROVED", backend.sent("admin_update_user_approval").single().getString("approved"))
        assertEquals("Admin", backend.sent("admin_update_user_role").single().getString("role"))
    }

    @Test fun workplaceIsSavedTrimmedAndADirectNoticeGoesToThatUser() {
        answerUsers()
        backend.on("update_profile") { ok() }
        backend.on("broadcast_notification") { ok() }
        open("Users")
        compose.waitForText("Ravi Kumar")
        compose.onNodeWithText("Ravi Kumar").performClick()
        compose.onNodeWithText("Office Latitude").performTextReplacement(" 12.9716 ")
        compose.onNodeWithText("Save Workplace").performClick()
        compose.waitForText("✓ Geofence location successfully saved for Ravi Kumar!")
        val updates = backend.sent("update_profile").single()
        assertEquals("R2", updates.getString("regId"))
        assertEquals("12.9716", updates.getJSONObject("updates").getString("Office Latitude"))

        compose.onNodeWithText("Ravi Kumar").performClick()
        compose.onNodeWithText("Warning Text").performTextInput("Late twice this week")
        compose.onNodeWithText("Send Notice").performClick()
        compose.waitForText("✓ Direct operational warning sent to Ravi Kumar.")
        val notice = backend.sent("broadcast_notification").single()
        assertEquals(listOf("R2", "Late twice this week"), listOf(notice.getString("regId"), notice.getString("body")))
    }

    @Test fun allAttendanceListsEveryonesLogsWithNames() {
        backend.on("admin_get_attendance") {
            ok().put("logs", JSONArray().put(JSONObject().put("regId", "R2").put("name", "Ravi Kumar").put("date", "2026-12-15")
                .put("checkIn", "09:10:00 AM").put("checkOut", "")))
        }
        open("All Attendance")
        compose.waitForText("Ravi Kumar")
        compose.onNodeWithText("09:10:00 AM").assertExists()
    }

    @Test fun ticketMovesToInProgressThenResolvedWithRemarks() {
        val ticket = JSONObject().put("id", "G1").put("title", "Payslip").put("name", "Ravi").put("status", "PENDING")
        backend.on("get_grievances") { ok().put("grievances", JSONArray().put(ticket)) }
        backend.on("admin_update_grievance") { ticket.put("status", it.getString("status")).put("remarks", it.getString("remarks")); ok() }
        open("Manage Tickets")
        compose.waitForText("PENDING")
        compose.onNodeWithText("Remarks").performTextInput("Sent to payroll")
        compose.onNodeWithText("In Progress").performClick()
        compose.waitForText("IN PROGRESS")
        compose.onNodeWithText("Resolved").performClick()
        compose.waitForText("RESOLVED")
        compose.onNodeWithText("Support Response / Admin Remarks:").assertExists()
        assertEquals(listOf("IN PROGRESS", "RESOLVED"), backend.sent("admin_update_grievance").map { it.getString("status") })
        assertEquals("true", backend.sent("get_grievances").first().getString("isAdmin"))
    }

    @Test fun postedBulletinClearsTheFormAndARefusedOneKeepsIt() {
        backend.on("broadcast_notification") { JSONObject().put("success", false).put("message", "Body required") }
        open("Bulletins")
        compose.onNodeWithText("Title").performTextInput("Holiday")
        compose.onNodeWithText("Post Bulletin").performClick()
        compose.waitForText("Broadcast Error: Body required")
        compose.onNodeWithText("Holiday").assertExists()

        backend.on("broadcast_notification") { ok() }
        backend.on("get_notifications") { ok().put("notifications", JSONArray().put(JSONObject().put("title", "Office closed").put("body", "Friday"))) }
        compose.onNodeWithText("Message").performTextInput("Friday")
        compose.onNodeWithText("Post Bulletin").performClick()
        compose.waitForText("✓ Bulletin posted successfully!")
        compose.waitForText("Office closed")
        compose.onNodeWithText("Holiday").assertDoesNotExist()
        assertEquals("Friday", backend.sent("broadcast_notification").last().getString("body"))
    }

    @Test fun migrationShowsTheServersAnswer() {
        backend.on("admin_migrate") { JSONObject().put("success", false).put("message", "Sheet locked") }
        open("Schema")
        compose.onNodeWithText("Migrate Schema").performClick()
        compose.waitForText("Error syncing database schema: Sheet locked")
    }
}
