package com.example

import android.content.Context
import androidx.compose.runtime.MutableState

/** Takes the device location into the user's coordinates and its distance to the office. */
internal fun refreshUserLocation(
    context: Context,
    isFetchingLocation: MutableState<Boolean>,
    userLatitude: MutableState<Double>,
    userLongitude: MutableState<Double>,
    officeLatState: MutableState<Double>,
    officeLonState: MutableState<Double>,
    distanceFromOffice: MutableState<Float>
) {
    isFetchingLocation.value = true
    val helper = LocationHelper(context)
    helper.getCurrentLocation { coords ->
        val parts = coords.split(",")
        parts.getOrNull(0)?.toDoubleOrNull()?.let { userLatitude.value = it }
        parts.getOrNull(1)?.toDoubleOrNull()?.let { userLongitude.value = it }
        distanceFromOffice.value = helper.calculateDistanceInMeters(
            userLatitude.value, userLongitude.value, officeLatState.value, officeLonState.value
        )
        isFetchingLocation.value = false
    }
}
