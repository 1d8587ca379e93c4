package com.example

import android.util.Log

suspend fun approveLeaveStatus(lId: String) {
    try {
        // The response is ignored, and failures are only logged, never rethrown.
        NetworkService.updateLeaveStatus(lId, "APPROVED")
    } catch (e: Exception) {
        Log.e("Screens", "Failed to sync approved status: ${e.localizedMessage}")
    }
}
