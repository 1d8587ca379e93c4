/*
 * Stores the two admin leave quotas in the session, then pushes them to the server and reports
 * through Compose state whether the remote update succeeded.
 */
package com.example

import androidx.compose.runtime.MutableState

suspend fun saveLeaveConfig(
    session: SessionManager,
    adminCL: MutableState<Int>,
    adminML: MutableState<Int>,
    actionMessage: MutableState<String>,
    leavesRefreshAdminTrigger: MutableState<Int>,
    isSavingConfig: MutableState<Boolean>
) {
    try {
        // Called before the network request, so the session is updated even when that request
        // fails or throws.
        session.syncLeaveConfig(adminCL.value, adminML.value)
        val update = NetworkService.updateLeaveConfig(adminCL.value, adminML.value)
        if (update != null && update.optBoolean("success", false)) {
            actionMessage.value = "✓ Leave quotas successfully defined and synced to Google Sheets database."
        } else {
            actionMessage.value = "✓ Limits saved locally."
        }
        // Bumped after both a confirmed and an unconfirmed update, but skipped when an exception
        // is thrown.
        leavesRefreshAdminTrigger.value++
    } catch (e: Exception) {
        actionMessage.value = "Saved locally. Sync error: ${e.localizedMessage}"
    } finally {
        isSavingConfig.value = false
    }
}
