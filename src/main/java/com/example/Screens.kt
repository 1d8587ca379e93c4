package com.example

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
        val response = NetworkService.login(regIdState.value.trim(), passwordState.value.trim())

        if (response == null) {
            isLoadingState.value = false
            errorMessageState.value = "Internal validation error. Check connections."
            return
        }

        val success = response.optBoolean("success", false)
        if (!success) {
            isLoadingState.value = false
            errorMessageState.value = response.optString("message", "Incorrect Date of Birth or Registration ID")
            return
        }

        val rId = response.optString("regId", regIdState.value)
        val role = response.optString("role", "User")
        val name = response.optString("name", "Workforce Member")
        val employeeId = ""
        val approvalStatus = response.optString("approved", "APPROVED")

        val isSupervisor = role.contains("Supervisor", ignoreCase = true)

        if (!isSupervisor) {
            // Normal user login. Save standard session and navigate directly to Home
            val sessionManager = SessionManager(context)
            sessionManager.saveSession(rId, name, employeeId, role)
            sessionManager.userApprovalStatus = approvalStatus
            sessionManager.savedPassphrase = passwordState.value.trim()
            
            // Mark App Installed YES on the profile
            scope.launch {
                try {
                    NetworkService.updateProfile(rId, org.json.JSONObject().apply {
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
        
        // Step 1. Fetch supervisor office coordinates
        val profileRes = NetworkService.getProfile(rId)
        var assignedLat = 28.6139
        var assignedLon = 77.2090
        
        if (profileRes != null && profileRes.optBoolean("success", false)) {
            val prof = profileRes.optJSONObject("profile")
            if (prof != null) {
                val latStr = optStringCaseInsensitive(prof, "Office Latitude", "").ifEmpty { optStringCaseInsensitive(prof, "latitude", "") }
                val lonStr = optStringCaseInsensitive(prof, "Office Longitude", "").ifEmpty { optStringCaseInsensitive(prof, "longitude", "") }
                assignedLat = latStr.toDoubleOrNull() ?: 28.6139
                assignedLon = lonStr.toDoubleOrNull() ?: 77.2090
            }
        }

        // Step 2. Capture actual sensor GPS
        errorMessageState.value = "Verifying supervisor GPS location..."
        val helper = LocationHelper(context)
        helper.getCurrentLocation { coords ->
            val parts = coords.split(",")
            val liveLat = parts.getOrNull(0)?.toDoubleOrNull() ?: 28.6139
            val liveLon = parts.getOrNull(1)?.toDoubleOrNull() ?: 77.2090
            
            // Calculate distance in meters from the assigned site coordinates
            val distance = LocationHelper(context).calculateDistanceInMeters(liveLat, liveLon, assignedLat, assignedLon)
            
            if (distance > 100.0) {
                isLoadingState.value = false
                errorMessageState.value = "⚠️ Geofence Restrained: Supervisor login is restricted to a 100-meter radius of your assigned location. Currently you are ${distance.toInt()}m away.\n(Assigned: $assignedLat, $assignedLon\nActual: ${String.format("%.4f", liveLat)}, ${String.format("%.4f", liveLon)})"
                return@getCurrentLocation
            }

            // Geofence matches. Save details and log in
            val sessionManager = SessionManager(context)
            sessionManager.saveSession(rId, name, employeeId, role)
            sessionManager.officeLatitude = assignedLat
            sessionManager.officeLongitude = assignedLon
            sessionManager.userApprovalStatus = approvalStatus
            sessionManager.savedPassphrase = passwordState.value.trim()
            
            // Try updating App Installed YES profile mark
            scope.launch {
                markAppInstalledOrLog(rId)
            }

            isLoadingState.value = false
            onLoginSuccess(rId, name, employeeId, role)
        }
    } catch (e: Exception) {
        isLoadingState.value = false
        errorMessageState.value = "Error: ${e.localizedMessage}"
    }
}

/** Follow-up calls made after the first login from registration. */
object cloud_sync {
    suspend fun registrationFollowUp(regId: String) = markAppInstalledOrLog(regId)
}
