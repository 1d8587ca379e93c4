/*
 * Asks the server to migrate the database schema and reports through shared Compose state:
 * actionMessage gets the outcome text, refreshTrigger is bumped only on success, and
 * isMigratingSchema is cleared on every path.
 */
package com.example

import androidx.compose.runtime.MutableState

suspend fun migrateSchema(
    actionMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>,
    isMigratingSchema: MutableState<Boolean>
) {
    try {
        val responseObj = NetworkService.adminMigrateDatabaseSchema()
        if (responseObj != null && responseObj.optBoolean("success", false)) {
            actionMessage.value = "✓ Sheets columns perfectly aligned! Active filters removed to prevent setValues data corruption."
            refreshTrigger.value += 1
        } else {
            // A null response shows "Invalid response"; a response without a message shows empty
            // text.
            actionMessage.value = "Error syncing database schema: ${responseObj?.optString("message") ?: "Invalid response"}"
        }
    } catch (e: Exception) {
        actionMessage.value = "Error connecting: ${e.localizedMessage}"
    } finally {
        isMigratingSchema.value = false
    }
}
