package com.example

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geolocation utility helper to fetch fused GPS coordinates and calculate distances.
 */
class LocationHelper(private val context: Context) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Retrieves the user's current GPS coordinates asynchronously.
     * Returns a string in the format of "latitude,longitude".
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(onResult: (String) -> Unit) {
        // Catches exceptions thrown while the request is being made, such as when location
        // permission is missing.
        try {
            // lastLocation answers from the cached fix without requesting a new one, so it is fast
            // but may be old, and it is null when no fix is cached.
            val locationTask = fusedLocationClient.lastLocation
            locationTask.addOnSuccessListener { location ->
                if (location != null) {
                    onResult("${location.latitude},${location.longitude}")
                } else {
                    // If lastLocation is null, fetch precise current location
                    fetchFreshLocation(onResult)
                }
            }.addOnFailureListener {
                // A failed cached lookup still tries a fresh fix before the default coordinates
                // are used.
                fetchFreshLocation(onResult)
            }
        } catch (e: Exception) {
            // Default coordinates (Delhi) if the location can't be requested
            onResult("28.6139,77.2090")
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchFreshLocation(onResult: (String) -> Unit) {
        try {
            // The token is never cancelled here, so the request runs until the provider answers.
            val cancellationTokenSource = CancellationTokenSource()
            val currentLocationTask = fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                cancellationTokenSource.token
            )
            currentLocationTask.addOnSuccessListener { location ->
                if (location != null) {
                    onResult("${location.latitude},${location.longitude}")
                } else {
                    // Fallback to default coordinates if the device cannot compute a location
                    onResult("28.6139,77.2090")
                }
            }.addOnFailureListener {
                onResult("28.6139,77.2090")
            }
        } catch (e: Exception) {
            onResult("28.6139,77.2090")
        }
    }

    /**
     * Calculates the distance between two locations in meters.
     */
    fun calculateDistanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        // distanceBetween writes the distance into results[0]. One slot is enough because no
        // bearings are read.
        val results = FloatArray(1)
        try {
            // distanceBetween uses the WGS84 ellipsoid. The spherical fallback below can differ
            // slightly for the same points.
            Location.distanceBetween(lat1, lon1, lat2, lon2, results)
            return results[0]
        } catch (e: Exception) {
            // Haversine approximation if Location.distanceBetween fails
            val R = 6371000.0 // Radius of Earth in meters
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(dLon / 2) * sin(dLon / 2)
            // For one degree of latitude, dLat = 0.017453 rad and a ≈ 7.615e-5, so c ≈ 0.017453
            // and R * c ≈ 111,195 m.
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return (R * c).toFloat()
        }
    }
}
