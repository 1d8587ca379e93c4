/*
 * Invalidates and then re-fetches the profile for regId. It copies the office coordinates and
 * shift times into SessionManager and into paired Compose states, each pair holding the value and
 * the text for its input field. Each field changes only when the profile yields a usable value, so
 * missing or unparseable entries keep their earlier values. The finally block always refreshes the
 * user's location, using the office coordinate states as they stand after the sync.
 */
package com.example

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState

internal suspend fun syncGeofenceSettings(
    regId: String,
    session: SessionManager,
    officeLatState: MutableState<Double>,
    officeLatInput: MutableState<String>,
    officeLonState: MutableState<Double>,
    officeLonInput: MutableState<String>,
    shiftStartTimeState: MutableState<String>,
    shiftStartInput: MutableState<String>,
    shiftEndTimeState: MutableState<String>,
    shiftEndInput: MutableState<String>,
    context: Context,
    isFetchingLocationForGeofence: MutableState<Boolean>,
    userLatitude: MutableState<Double>,
    userLongitude: MutableState<Double>,
    distanceFromOffice: MutableState<Float>
) {
    try {
        // An empty regId skips the fetch, but the location refresh in the finally block still
        // runs.
        if (regId.isNotEmpty()) {
            NetworkService.invalidateProfile(regId)
            val response = NetworkService.getProfile(regId)
            if (response != null && response.optBoolean("success", false)) {
                val prof = response.optJSONObject("profile")
                if (prof != null) {
                    // Prefer the spaced field names, falling back to the camelCase keys
                    val latStr = optStringCaseInsensitive(prof, "Office Latitude", "").ifEmpty { optStringCaseInsensitive(prof, "latitude", "") }
                    val lonStr = optStringCaseInsensitive(prof, "Office Longitude", "").ifEmpty { optStringCaseInsensitive(prof, "longitude", "") }
                    val sStart = optStringCaseInsensitive(prof, "Shift Start Time", "").ifEmpty { optStringCaseInsensitive(prof, "shiftStartTime", "") }
                    val sEnd = optStringCaseInsensitive(prof, "Shift End Time", "").ifEmpty { optStringCaseInsensitive(prof, "shiftEndTime", "") }
                    
                    val lat = latStr.toDoubleOrNull()
                    val lon = lonStr.toDoubleOrNull()
                    
                    if (lat != null) {
                        session.officeLatitude = lat
                        officeLatState.value = lat
                        officeLatInput.value = latStr
                    }
                    if (lon != null) {
                        session.officeLongitude = lon
                        officeLonState.value = lon
                        officeLonInput.value = lonStr
                    }

                    if (sStart.isNotEmpty()) {
                        // Only a non-empty shift time is formatted, and the same formatted string
                        // goes to the session, the state and the input so that all three match.
                        val formattedStart = formatShiftTiming(sStart, "09:00 AM")
                        session.shiftStartTime = formattedStart
                        shiftStartTimeState.value = formattedStart
                        shiftStartInput.value = formattedStart
                    }
                    if (sEnd.isNotEmpty()) {
                        val formattedEnd = formatShiftTiming(sEnd, "06:00 PM")
                        session.shiftEndTime = formattedEnd
                        shiftEndTimeState.value = formattedEnd
                        shiftEndInput.value = formattedEnd
                    }
                }

            }
        }
    } catch (e: Exception) {
        // The error is logged and not rethrown, so the caller sees no failure.
        Log.e("GeofenceCard", "Error syncing coordinates and shift times", e)
    } finally {
        // This runs after the office coordinates may have changed, so it receives the updated
        // office states.
        refreshUserLocation(context, isFetchingLocationForGeofence, userLatitude, userLongitude, officeLatState, officeLonState, distanceFromOffice)
    }
}
