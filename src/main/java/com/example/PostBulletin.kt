/*
 * Sends an admin broadcast built from the trimmed title, body and target registration ID, then
 * updates shared Compose state with the result. Success clears the three inputs and bumps
 * refreshTrigger; every outcome clears isBroadcasting and then reloads the admin notification
 * list.
 */
package com.example

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun postBulletin(
    bulletinTitle: MutableState<String>,
    bulletinBody: MutableState<String>,
    targetRegId: MutableState<String>,
    actionMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>,
    isBroadcasting: MutableState<Boolean>,
    adminNotificationsList: MutableState<List<JSONObject>>
) {
    try {
        val title = bulletinTitle.value.trim()
        val bodyText = bulletinBody.value.trim()
        val targetId = targetRegId.value.trim()

        val responseObj = NetworkService.adminBroadcastNotification(title, bodyText, targetId)
        if (responseObj != null && responseObj.optBoolean("success", false)) {
            actionMessage.value = "✓ Bulletin posted successfully!"
            // Inputs are cleared only on success, so a rejected or failed post keeps the text for
            // another attempt.
            bulletinTitle.value = ""
            bulletinBody.value = ""
            targetRegId.value = ""
            refreshTrigger.value += 1
        } else {
            actionMessage.value = "Broadcast Error: ${responseObj?.optString("message") ?: "Rejection"}"
        }
    } catch (e: Exception) {
        actionMessage.value = "Network/Google Sheet Error: ${e.localizedMessage}"
    } finally {
        isBroadcasting.value = false

        try {
            // Runs even when posting failed; if this reload throws, the previous list stays.
            adminNotificationsList.value = NetworkService.getNotifications("admin")
        } catch (e: Exception) {
            // Silently fallback
        }
    }
}
