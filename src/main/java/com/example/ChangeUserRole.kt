/*
 * Flips a user's role between Admin and User through the network service, then reports back
 * through shared Compose state. Success sets a message and bumps the refresh counter; otherwise
 * only an error message is set.
 */
package com.example

import androidx.compose.runtime.MutableState

suspend fun changeUserRole(
    isAdminStatus: Boolean,
    uId: String,
    actionMessage: MutableState<String?>,
    refreshTrigger: MutableState<Int>,
    activeUpdatingRegId: MutableState<String?>
) {
    try {
        // true yields User and false yields Admin, so an admin is demoted and anyone else
        // promoted.
        val nextRole = if (isAdminStatus) "User" else "Admin"
        val r = NetworkService.adminUpdateUserRole(uId, nextRole)
        if (r?.optBoolean("success") == true) {
            actionMessage.value = "✓ Registration ID $uId role set to $nextRole."
            refreshTrigger.value = refreshTrigger.value + 1
        } else {
            actionMessage.value = "Error: ${r?.optString("message")?.ifEmpty { null } ?: "API rejection"}"
        }
    } catch (e: Exception) {
        actionMessage.value = "Error modifying role: ${e.localizedMessage}"
    } finally {
        // Runs after success, failure or exception, so the row's busy marker is always released.
        activeUpdatingRegId.value = null
    }
}
