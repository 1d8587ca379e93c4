/*
 * Saves an employee's office coordinates from two text inputs as a profile update, then reports
 * the outcome through Compose state. Success bumps the refresh counter and clears the selected
 * employee, and the updating flag is reset whatever happens.
 */
package com.example

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun updateEmployeeWorkplace(
    empId: String?,
    empName: String,
    empLatInput: MutableState<String>,
    empLonInput: MutableState<String>,
    actionMessage: MutableState<String?>,
    refreshTrigger: MutableState<Int>,
    selectedEmployeeForDetail: MutableState<JSONObject?>,
    isUpdatingWorkplace: MutableState<Boolean>
) {
    try {
        val updatesPayload = JSONObject().apply {
            // Coordinates go out as trimmed strings, e.g. input " 12.5 " is sent as "12.5".
            put("Office Latitude", empLatInput.value.trim())
            put("Office Longitude", empLonInput.value.trim())
        }

        // A null empId throws here, so the catch sets an error message and the finally still
        // clears the flag.
        val json = NetworkService.updateProfile(empId!!, updatesPayload)
        if (json?.optBoolean("success") == true) {
            actionMessage.value = "✓ Geofence location successfully saved for $empName!"
            refreshTrigger.value = refreshTrigger.value + 1
            selectedEmployeeForDetail.value = null
        } else {
            actionMessage.value = "⚠️ Server profile update issue: ${json?.optString("message")}"
        }
    } catch (e: Exception) {
        actionMessage.value = "Error updating employee mapping: ${e.localizedMessage}"
    } finally {
        isUpdatingWorkplace.value = false
    }
}
