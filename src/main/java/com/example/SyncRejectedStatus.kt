package com.example

import android.util.Log

/**
 * Failures are only logged, so the caller never learns the status update failed.
 */
suspend fun syncRejectedStatus(lId: String) {
    try {
        NetworkService.updateLeaveStatus(lId, "REJECTED")
    } catch (e: Exception) {
        Log.e("Screens", "Failed to sync rejected status: ${e.localizedMessage}")
    }
}
