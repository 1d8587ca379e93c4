/*
 * Flips a user's approval on the server and reports the result through actionMessage, bumping
 * refreshTrigger on success and clearing activeUpdatingRegId on every path.
 */
package com.example

import androidx.compose.runtime.MutableState

suspend fun updateApprovalStatus(
    isApproved: Boolean,
    uId: String,
    actionMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>,
    activeUpdatingRegId: MutableState<String?>
) {
    // The status sent is the opposite of the current one: isApproved true sends PENDING, false
    // sends APPROVED.
    val nextStatusUpperCase = if (isApproved) "PENDING" else "APPROVED"

    try {
        val responseObj = NetworkService.adminUpdateUserApproval(uId, nextStatusUpperCase)
        if (responseObj != null && responseObj.optBoolean("success", false)) {
            actionMessage.value = "✓ Registration ID $uId verification set to $nextStatusUpperCase."
            refreshTrigger.value += 1
        } else {
            actionMessage.value = "Error: ${responseObj?.optString("message") ?: "API rejection"}"
        }
    } catch (e: Exception) {
        actionMessage.value = "Error modifying status: ${e.localizedMessage}"
    } finally {
        activeUpdatingRegId.value = null
    }
}
