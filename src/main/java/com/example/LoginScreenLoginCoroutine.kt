/*
 * Sends the first-time registration id and password held in shared Compose state to
 * NetworkService.login. On success it closes the setup dialog, persists the session through
 * SessionManager, starts a background follow-up sync and reports success to the caller. On failure
 * it writes an error into dialogError. run clears isLoading once a response or exception arrives,
 * but never sets it.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Logs in with the first-time credentials from the setup-password dialog and stores the session. */
internal class LoginScreenLoginCoroutine(
            private val context: Context,
            private val scope: CoroutineScope,
            private val onLoginSuccess: (String, String, String, String) -> Unit,
            private val firstTimeRegId: MutableState<String>,
            private val firstTimePassword: MutableState<String>,
            private val isLoading: MutableState<Boolean>,
            private val showSetupPasswordDialog: MutableState<Boolean>,
            private val dialogError: MutableState<String?>
        ) {
            suspend fun run() {
                try {
                    val json = NetworkService.login(firstTimeRegId.value, firstTimePassword.value)
                    isLoading.value = false
                    // Success needs a non-null response whose success field is true; a missing
                    // field counts as failure.
                    if (json != null && json.optBoolean("success", false)) {
                        showSetupPasswordDialog.value = false
                        // Server values win, and missing keys fall back to the typed id or fixed
                        // labels, so a response without role yields User.
                        val rId = json.optString("regId", firstTimeRegId.value)
                        val role = json.optString("role", "User")
                        val name = json.optString("name", "Workforce Member")
                        val approved = json.optString("approved", "APPROVED")

                        val sessionManager = SessionManager(context)
                        // Email is stored as an empty string, and the same empty string goes to
                        // onLoginSuccess.
                        sessionManager.saveSession(rId, name, "", role)
                        sessionManager.userApprovalStatus = approved
                        sessionManager.savedPassphrase = firstTimePassword.value
                        
                        // The follow-up sync runs in its own coroutine on scope, so onLoginSuccess
                        // is called without waiting for it.
                        scope.launch {
                            CloudSync.registrationFollowUp(rId)
                        }
                        onLoginSuccess(rId, name, "", role)
                    } else {
                        // Uses the server's message, or Validation failed when the response is
                        // null or has no message.
                        dialogError.value = json?.optString("message", "Validation failed") ?: "Validation failed"
                    }
                } catch (e: Exception) {
                    // Any exception in the try block lands here, including one from SessionManager
                    // or onLoginSuccess, and is shown as Network error.
                    isLoading.value = false
                    dialogError.value = "Network error"
                }
            }
        }
