/*
 * Runs the workforce login screen. The form sends a registration ID and a date-of-birth password
 * to performLogin, which checks them with NetworkService, stores the session through
 * SessionManager and then calls onLoginSuccess. Roles containing "Supervisor" must also pass a
 * location check: office coordinates come from the profile, and the device's live position must be
 * within 100 metres of them. The Register button swaps the form for a WebView whose JavaScript
 * bridge callback hides the page and opens a set-up dialog prefilled with the returned ID. Loading
 * and error text live in MutableState objects that the screen owns and the coroutines write back
 * into, so each step's progress recomposes the UI.
 */
package com.example

import android.content.Context
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Registration ID and password (date of birth), Login; a Register button opens the registration page, whose
 * success opens the setup-password dialog with the new Registration ID filled in.
 */
@Composable
fun LoginScreen(onLoginSuccess: (regId: String, name: String, employeeId: String, role: String) -> Unit) {
    val context = LocalContext.current
    // This scope launches the login coroutines from click handlers. It is also passed into
    // performLogin, which uses it to start the profile update without waiting for it.
    val scope = rememberUiScope()
    val regIdState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val errorMessageState = remember { mutableStateOf("") }
    val isLoadingState = remember { mutableStateOf(false) }
    val showRegistration = remember { mutableStateOf(false) }
    // Starts true and is set back to true before each Register tap, so the spinner covers the
    // WebView until RegistrationWebViewClient changes this state.
    val isPageLoading = remember { mutableStateOf(true) }
    val showSetupPasswordDialog = remember { mutableStateOf(false) }
    // The dialog keeps its own ID and password state, so editing them never changes the main form
    // fields.
    val firstTimeRegId = remember { mutableStateOf("") }
    val firstTimePassword = remember { mutableStateOf("") }
    // Null means there is no dialog error to show; the dialog renders text only for a non-null
    // value.
    val dialogError = remember { mutableStateOf<String?>(null) }

    if (showRegistration.value) {
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = { showRegistration.value = false }) { Text("Back to Login") }
            Box(Modifier.fillMaxSize()) {
                // The factory runs each time AndroidView enters composition, so every return to
                // the registration page creates a new WebView and loads the URL again.
                AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript must be enabled, or the page cannot call the bridge
                        // registered under the name "Android".
                        settings.javaScriptEnabled = true
                        webViewClient = RegistrationWebViewClient(isPageLoading)
                        // Only the first callback argument, the registration ID, is used; it
                        // clears any old dialog error before the dialog opens.
                        addJavascriptInterface(RegistrationJsBridge(ctx) { rId, _, _ ->
                            firstTimeRegId.value = rId
                            dialogError.value = null
                            showRegistration.value = false
                            showSetupPasswordDialog.value = true
                        }, "Android")
                        // A JVM system property "api.url" overrides the default registration URL
                        // when it is set.
                        loadUrl(System.getProperty("api.url", NetworkService.REGISTRATION_API_URL))
                    }
                })
                if (isPageLoading.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = corporateBlue)
            }
        }
    } else Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text("Workforce Login", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
            OutlinedTextField(regIdState.value, { regIdState.value = it }, Modifier.fillMaxWidth(), label = { Text("Registration ID") }, singleLine = true)
            OutlinedTextField(
                passwordState.value, { passwordState.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Password (Date of Birth)") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            // The login button and the dialog button share isLoadingState. While a request runs,
            // both are replaced by a spinner, so a second login cannot start.
            if (isLoadingState.value) CircularProgressIndicator(color = corporateBlue)
            else Button(onClick = {
                isLoadingState.value = true
                errorMessageState.value = ""
                scope.launch {
                    performLogin(context, scope, onLoginSuccess, regIdState, passwordState, errorMessageState, isLoadingState)
                }
            }, Modifier.fillMaxWidth()) { Text("Login") }
            if (errorMessageState.value.isNotEmpty()) Text(errorMessageState.value, color = crimsonRed, fontSize = 13.sp)
            // The loading flag is raised before the page is shown, so the spinner is visible from
            // the WebView's first frame.
            TextButton(onClick = { isPageLoading.value = true; showRegistration.value = true }) { Text("Register") }
        }

        // The dialog is drawn after the Column inside the same Box, so it overlays the form with a
        // translucent backdrop.
        if (showSetupPasswordDialog.value) {
            Box(Modifier.fillMaxSize().background(navyPrimary.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
                Card(Modifier.padding(24.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Set Up Your Login", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        OutlinedTextField(firstTimeRegId.value, { firstTimeRegId.value = it }, label = { Text("Your Registration ID") }, singleLine = true)
                        OutlinedTextField(
                            firstTimePassword.value, { firstTimePassword.value = it }, label = { Text("Your Password (Date of Birth)") },
                            singleLine = true, visualTransformation = PasswordVisualTransformation()
                        )
                        dialogError.value?.let { Text(it, color = crimsonRed, fontSize = 12.sp) }
                        if (isLoadingState.value) CircularProgressIndicator(color = corporateBlue)
                        else Button(onClick = {
                            isLoadingState.value = true
                            dialogError.value = null
                            scope.launch {
                                // The dialog does not call performLogin; it hands its own fields,
                                // the error state and the dialog's visibility state to
                                // LoginScreenLoginCoroutine.
                                LoginScreenLoginCoroutine(
                                    context, scope, onLoginSuccess, firstTimeRegId, firstTimePassword,
                                    isLoadingState, showSetupPasswordDialog, dialogError
                                ).run()
                            }
                        }) { Text("Continue") }
                        // Cancel only hides the dialog; the entered ID and password remain in
                        // state for the next time it opens.
                        TextButton(onClick = { showSetupPasswordDialog.value = false }) { Text("Cancel") }
                    }
                }
            }
        }
    }
}

/**
 * Sets the profile field "App Installed" to "YES". Any exception is logged under the tag
 * "PasswordSetup" and swallowed, so callers never see a failure.
 */
private suspend fun markAppInstalledOrLog(rId: String) {
    try {
        NetworkService.updateProfile(rId, JSONObject().apply {
            put("App Installed", "YES")
        })
    } catch (e: Exception) {
        Log.e("PasswordSetup", "Silent error marking App Installed YES", e)
    }
}

private suspend fun performLogin(
    context: Context,
    scope: CoroutineScope,
    onLoginSuccess: (regId: String, name: String, employeeId: String, role: String) -> Unit,
    regIdState: MutableState<String>,
    passwordState: MutableState<String>,
    errorMessageState: MutableState<String>,
    isLoadingState: MutableState<Boolean>
) {
    try {
        // Both inputs are trimmed before sending, so " 123 " is sent as "123"; the trimmed
        // password is also what gets saved later.
        val response = NetworkService.login(regIdState.value.trim(), passwordState.value.trim())

        // A null response clears the loading flag, which brings the button back, and shows a
        // connection message.
        if (response == null) {
            isLoadingState.value = false
            errorMessageState.value = "Internal validation error. Check connections."
            return
        }

        // A response without a "success" field counts as a failure; the server's "message" is
        // shown when present.
        val success = response.optBoolean("success", false)
        if (!success) {
            isLoadingState.value = false
            errorMessageState.value = response.optString("message", "Incorrect Date of Birth or Registration ID")
            return
        }

        // Missing fields fall back to defaults: regId to the typed ID, role to "User", name to
        // "Workforce Member" and approved to "APPROVED".
        val rId = response.optString("regId", regIdState.value)
        val role = response.optString("role", "User")
        val name = response.optString("name", "Workforce Member")
        // employeeId is passed as an empty string to both saveSession and onLoginSuccess.
        val employeeId = ""
        val approvalStatus = response.optString("approved", "APPROVED")

        // This is a case-insensitive substring test, so "Senior SUPERVISOR" takes the
        // location-check path and "User" does not.
        val isSupervisor = role.contains("Supervisor", ignoreCase = true)

        if (!isSupervisor) {
            // Normal user login. Save standard session and navigate directly to Home
            val sessionManager = SessionManager(context)
            sessionManager.saveSession(rId, name, employeeId, role)
            sessionManager.userApprovalStatus = approvalStatus
            sessionManager.savedPassphrase = passwordState.value.trim()
            
            // Mark App Installed YES on the profile
            scope.launch {
                // This runs in its own coroutine, so navigation does not wait for the profile
                // update, and any failure is ignored.
                try {
                    NetworkService.updateProfile(rId, JSONObject().apply {
                        put("App Installed", "YES")
                    })
                } catch (e: Exception) {
                    // Silent failure
                }
            }

            isLoadingState.value = false
            onLoginSuccess(rId, name, employeeId, role)
            return
        }

        // Supervisor geofence restricted gate. Verify current GPS coordinates match the assigned location.
        errorMessageState.value = "Fetching supervisor assigned coordinates..."
        
        // Fetch supervisor office coordinates
        val profileRes = NetworkService.getProfile(rId)
        // These defaults are used if the profile fetch returns null, lacks success or has no
        // "profile" object. Each coordinate also falls back on its own when its text does not
        // parse.
        var assignedLat = 28.6139
        var assignedLon = 77.2090
        
        if (profileRes != null && profileRes.optBoolean("success", false)) {
            val prof = profileRes.optJSONObject("profile")
            if (prof != null) {
                // "Office Latitude" is tried first, and an empty result falls back to "latitude".
                // For example, "" and "12.5" give 12.5, while "abc" gives the default.
                val latStr = optStringCaseInsensitive(prof, "Office Latitude", "").ifEmpty { optStringCaseInsensitive(prof, "latitude", "") }
                val lonStr = optStringCaseInsensitive(prof, "Office Longitude", "").ifEmpty { optStringCaseInsensitive(prof, "longitude", "") }
                assignedLat = latStr.toDoubleOrNull() ?: 28.6139
                assignedLon = lonStr.toDoubleOrNull() ?: 77.2090
            }
        }

        // Capture actual sensor GPS
        errorMessageState.value = "Verifying supervisor GPS location..."
        val helper = LocationHelper(context)
        // The location arrives as a "lat,lon" string, which is split on the comma.
        helper.getCurrentLocation { coords ->
            val parts = coords.split(",")
            // A missing or unparsable part falls back to its default, so "12.5" alone keeps 12.5
            // and uses the default longitude.
            val liveLat = parts.getOrNull(0)?.toDoubleOrNull() ?: 28.6139
            val liveLon = parts.getOrNull(1)?.toDoubleOrNull() ?: 77.2090
            
            // Calculate distance in meters from the assigned site coordinates
            val distance = helper.calculateDistanceInMeters(liveLat, liveLon, assignedLat, assignedLon)
            
            // Only a distance strictly over 100 m is rejected, so exactly 100.0 passes. A distance
            // of 150.7 is shown as "150m away" because toInt truncates.
            if (distance > 100.0) {
                isLoadingState.value = false
                // The live coordinates are printed to four decimals with String.format, which uses
                // the default locale's decimal separator.
                errorMessageState.value = "⚠️ Geofence Restrained: Supervisor login is restricted to a 100-meter radius of your assigned location. Currently you are ${distance.toInt()}m away.\n(Assigned: $assignedLat, $assignedLon\nActual: ${String.format("%.4f", liveLat)}, ${String.format("%.4f", liveLon)})"
                return@getCurrentLocation
            }

            // Geofence matches. Save details and log in
            val sessionManager = SessionManager(context)
            sessionManager.saveSession(rId, name, employeeId, role)
            // Unlike normal users, supervisors also store the assigned office coordinates in the
            // session.
            sessionManager.officeLatitude = assignedLat
            sessionManager.officeLongitude = assignedLon
            sessionManager.userApprovalStatus = approvalStatus
            sessionManager.savedPassphrase = passwordState.value.trim()
            
            // Try updating App Installed YES profile mark
            scope.launch {
                // This is the same fire-and-forget profile mark as above, but a failure here is
                // logged rather than silently dropped.
                markAppInstalledOrLog(rId)
            }

            isLoadingState.value = false
            onLoginSuccess(rId, name, employeeId, role)
        }
    } catch (e: Exception) {
        // Any exception thrown before the location callback clears the loading flag and shows the
        // exception's localized message.
        isLoadingState.value = false
        errorMessageState.value = "Error: ${e.localizedMessage}"
    }
}

/** Follow-up calls made after the first login from registration. */
object CloudSync {
    /**
     * Lets the registration flow reuse the app-installed mark; failures are logged and never
     * thrown to the caller.
     */
    suspend fun registrationFollowUp(regId: String) = markAppInstalledOrLog(regId)
}
