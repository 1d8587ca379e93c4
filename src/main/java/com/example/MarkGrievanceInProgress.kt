/*
 * Sends a grievance to IN PROGRESS with its current remarks and reports the outcome through shared
 * Compose state.
 */
package com.example

import androidx.compose.runtime.MutableState

suspend fun markGrievanceInProgress(
    gId: String,
    currentRemarks: String,
    actionMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>,
    updatingGrievanceId: MutableState<String?>
) {
    try {
        val result = NetworkService.adminUpdateGrievance(gId, "IN PROGRESS", currentRemarks)
        if (result != null && result.optBoolean("success", false)) {
            actionMessage.value = "✓ Grievance $gId moved to IN PROGRESS."
            // Only a confirmed success bumps the counter, so anything keyed on it changes just
            // then.
            refreshTrigger.value++
        } else {
            val msg = result?.optString("message") ?: "Rejection"
            actionMessage.value = "Error updating: $msg"
        }
    } catch (e: Exception) {
        actionMessage.value = "Error: ${e.localizedMessage}"
    } finally {
        // Runs after success, rejection or exception alike, so the busy id is always cleared.
        updatingGrievanceId.value = null
    }
}
