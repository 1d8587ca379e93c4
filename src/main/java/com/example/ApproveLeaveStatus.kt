package com.example

import android.util.Log

suspend fun approveLeaveStatus(lId: String): Boolean {
    try {
        // Answers whether the server took it; failures are logged and answered false.
        return NetworkService.updateLeaveStatus(lId, "APPROVED")?.optBoolean("success", false) == true
    } catch (e: Exception) {
        Log.e("Screens", "Failed to sync approved status: ${e.localizedMessage}")
        return false
    }
}
