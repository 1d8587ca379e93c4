/*
 * Repeats the startup version check on demand, with the same success check and the same writes to
 * Compose state and the session. The finally block resets the refreshing flag after a success, a
 * non-success answer and a logged exception alike. A caller that sets the flag to true before
 * calling therefore sees it cleared whenever the call returns.
 */
package com.example

import android.content.Context
import android.util.Log

/**
 * Re-checks the app version with the server and always clears the refreshing flag afterwards.
 */
suspend fun refreshAppVersion(
    context: Context,
    sessionManager: SessionManager,
    isUpdateRequiredState: androidx.compose.runtime.MutableState<Boolean>,
    updateMessageState: androidx.compose.runtime.MutableState<String>,
    latestVersionNameState: androidx.compose.runtime.MutableState<String>,
    isRefreshingVersionState: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val res = NetworkService.checkAppVersion(context)
        if (res.has("success") && res.getBoolean("success")) {
            val updateReq = res.optBoolean("updateRequired", false)
            isUpdateRequiredState.value = updateReq
            sessionManager.isAppDeactivated = updateReq
            // When message is absent, the earlier message stays in both the state and the session.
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
        Log.e("MainActivity", "Version check refresh failed", e)
    } finally {
        // This also runs when a cancellation exception is caught above, so the flag cannot stay
        // true.
        isRefreshingVersionState.value = false
    }
}
