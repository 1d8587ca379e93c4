/*
 * Sends a reminder with a fixed title and the current bulletin text for one employee, then reports
 * the result through Compose state. Success also closes the employee detail by clearing the
 * selection, and the sending flag is reset in every outcome.
 */
package com.example

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendDirectNotice(
    empId: String,
    empName: String,
    bulletinWarningText: MutableState<String>,
    actionMessage: MutableState<String?>,
    selectedEmployeeForDetail: MutableState<JSONObject?>,
    isSendingDirectNotice: MutableState<Boolean>
) {
    try {
        val resp = NetworkService.adminBroadcastNotification(
            "⏰ Admin Reminder Note",
            bulletinWarningText.value,
            empId
        )
        // A null response or a missing success flag goes to the failure branch.
        if (resp?.optBoolean("success") == true) {
            actionMessage.value = "✓ Direct operational warning sent to $empName."
            selectedEmployeeForDetail.value = null
        } else {
            actionMessage.value = "⚠️ Warning dispatch issue: server response failure."
        }
    } catch (e: Exception) {
        actionMessage.value = "Error: ${e.localizedMessage}"
    } finally {
        isSendingDirectNotice.value = false
    }
}
