/*
 * Tests the leave flow from both sides: an employee applies, an admin decides and sets quotas, and
 * the employee's balances follow. keepLeaves turns the double into a small store. The leaves and
 * config fields are shared by every handler, so a later get_leaves or get_leave_config returns
 * what earlier calls wrote. Tests that skip keepLeaves get the double's failure answer instead.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Applying for and deciding leaves, against a double that keeps the leaves and quotas it is sent. */
@RunWith(RobolectricTestRunner::class)
class LeavesTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()
    private val leaves = JSONArray()
    /**
     * Also serves as the answer to get_leave_config, and update_leave_config changes it in place.
     */
    private val config = ok().put("maxCL", 10).put("maxML", 7)

    private fun keepLeaves() {
        // Stores the request JSON itself, so the fields the app sent become the listed leave.
        backend.on("apply_leave") { leaves.put(it); ok() }
        backend.on("get_leaves") { ok().put("leaves", leaves) }
        backend.on("get_leave_config") { config }
        backend.on("update_leave_config") { config.put("maxCL", it.getInt("maxCL")).put("maxML", it.getInt("maxML")); ok() }
        backend.on("update_leave_status") { s ->
            (0 until leaves.length()).map { leaves.getJSONObject(it) }.first { it.getString("id") == s.getString("id") }.put("status", s.getString("status"))
            ok()
        }
    }

    @Test fun appliedLeaveIsSentWithItsDaysAndListedPending() {
        keepLeaves()
        backend.loginAs("User", name = "Asha Rao")
        backend.launchMain()
        compose.onNodeWithText("Leaves").performClick()
        compose.onNodeWithText("Start Date (yyyy-MM-dd)").performTextInput("2026-12-21")
        compose.onNodeWithText("End Date (yyyy-MM-dd)").performTextInput("2026-12-23")
        compose.onNodeWithText("Reason").performTextInput("Family")
        compose.onNodeWithText("Apply").performClick()
        compose.waitForText("PENDING")
        // Waits for the double to store the leave, since a PENDING row alone does not show that
        // the request arrived.
        compose.waitUntil(5_000) { leaves.length() == 1 }
        val sent = leaves.getJSONObject(0)
        // 21 to 23 December counted inclusively gives 3 days. Casual Leave is the type when no
        // choice is made. toString lets days match whether it was sent as a number or as text.
        assertEquals(listOf("R1", "Asha Rao", "Casual Leave", "3", "PENDING"),
            listOf("regId", "userName", "type", "days", "status").map { sent.get(it).toString() })
    }

    @Test fun aLeaveOrRejectionTheServerDidNotTakeIsSaidSoAndTheRejectionUndone() {
        backend.on("get_leaves") { ok().put("leaves", leaves) }
        backend.loginAs("User")
        val user = backend.launchMain()
        compose.onNodeWithText("Leaves").performClick()
        compose.onNodeWithText("Start Date (yyyy-MM-dd)").performTextInput("2026-12-21")
        compose.onNodeWithText("End Date (yyyy-MM-dd)").performTextInput("2026-12-21")
        // No apply_leave answer is set, so the app reacts to the double's failure reply.
        compose.onNodeWithText("Apply").performClick()
        compose.waitForText("Leave not sent to the server. Apply again later.")
        compose.onNodeWithText("NOT SENT").assertExists()

        // Closes the employee's activity before switching the stored session, so two MainActivity
        // instances don't overlap.
        user.close()
        leaves.put(JSONObject().put("id", "L1").put("regId", "R1").put("status", "PENDING"))
        backend.loginAs("Admin", regId = "A1")
        backend.launchMain()
        compose.onNodeWithText("Manage Leaves").performClick()
        compose.waitForText("Reject")
        compose.onNodeWithText("Reject").performClick()
        compose.waitForText("Not saved on the server: the leave stays PENDING.")
        // Reject still showing means the row went back to PENDING after the failed status update.
        compose.onNodeWithText("Reject").assertExists()
    }

    @Test fun adminApprovesRejectsAndSetsQuotasAndTheEmployeesBalancesFollow() {
        keepLeaves()
        fun leave(id: String, days: Int) = JSONObject().put("id", id).put("regId", "R1").put("userName", "Asha")
            .put("type", "Casual Leave").put("days", days).put("status", "PENDING")
        leaves.put(leave("L1", 3)).put(leave("L2", 2))
        backend.loginAs("Admin", regId = "A1")
        val admin = backend.launchMain()
        compose.onNodeWithText("Manage Leaves").performClick()
        compose.waitForText("Approve")
        compose.onAllNodesWithText("Approve")[0].performClick()
        // Once L1 is approved its buttons disappear, leaving a single Reject, the one for L2;
        // onNodeWithText needs exactly one match.
        compose.onNodeWithText("Reject").performClick()
        compose.onNodeWithText("Max Casual Leaves").performTextReplacement("12")
        compose.onNodeWithText("Max Medical Leaves").performTextReplacement("5")
        compose.onNodeWithText("Save Quotas").performClick()
        compose.waitForText("✓ Leave quotas", substring = true)
        // Decisions go out in click order, one request per leave.
        assertEquals(listOf("L1:APPROVED", "L2:REJECTED"), backend.sent("update_leave_status").map { "${it["id"]}:${it["status"]}" })
        assertEquals(listOf(12, 5), backend.sent("update_leave_config").single().let { listOf(it.getInt("maxCL"), it.getInt("maxML")) })

        admin.close()
        backend.loginAs("User")
        backend.launchMain()
        compose.onNodeWithText("Leaves").performClick()
        // Casual quota 12 minus the 3 approved days of L1 gives 9, with the rejected L2 not
        // counted. Medical stays at the new quota of 5, with none used.
        compose.waitForText("Casual Leave balance: 9")
        compose.onNodeWithText("Medical Leave balance: 5").assertExists()
    }
}
