package com.example

import android.util.Log

/**
 * Answers whether the server took the status update; failures are logged and answered false.
 */
suspend fun syncRejectedStatus(lId: String): Boolean {
    try {
        return NetworkService.updateLeaveStatus(lId, "REJECTED")?.optBoolean("success", false) == true
    } catch (e: Exception) {
        Log.e("Screens", "Failed to sync rejected status: ${e.localizedMessage}")
        return false
    }
}
