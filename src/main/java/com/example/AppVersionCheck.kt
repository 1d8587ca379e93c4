/*
 * Asks the server for the app's version status at startup and copies the answer into Compose state
 * and the session. Only a response with success true changes anything; updateRequired defaults to
 * false, and message and latestVersionName are copied only when present. Any exception is logged
 * and skipped, so values set before it stay as they are.
 */
package com.example

import android.content.Context
import android.util.Log

/**
 * Checks the app version with the server and updates the update state and session.
 */
suspend fun checkAppVersionOnStart(
    context: Context,
    sessionManager: SessionManager,
    isUpdateRequiredState: androidx.compose.runtime.MutableState<Boolean>,
    updateMessageState: androidx.compose.runtime.MutableState<String>,
    latestVersionNameState: androidx.compose.runtime.MutableState<String>
) {
    try {
        val res = NetworkService.checkAppVersion(context)
        // A missing success key or success false skips every write, so all states keep their
        // earlier values.
        if (res.has("success") && res.getBoolean("success")) {
            val updateReq = res.optBoolean("updateRequired", false)
            isUpdateRequiredState.value = updateReq
            // The session flag always matches the state, so a false answer clears an earlier
            // deactivation.
            sessionManager.isAppDeactivated = updateReq
            if (res.has("message")) {
                val msg = res.getString("message")
                updateMessageState.value = msg
                sessionManager.deactivationMessage = msg
            }
            if (res.has("latestVersionName")) {
                latestVersionNameState.value = res.getString("latestVersionName")
            }
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Version check error", e)
    }
}
