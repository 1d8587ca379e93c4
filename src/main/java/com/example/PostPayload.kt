/*
 * Posts a JSON payload to the configured endpoint after filling in device and app fields, then
 * parses the reply and updates NetworkService's shared deactivation state from it. An appInactive
 * or updateRequired flag in the reply turns the deactivated state on; a successful reply that
 * carries updateRequired but not as true turns it off. Exceptions are returned as a success=false
 * JSON object instead of being thrown.
 */
package com.example

import android.os.Build
import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun postPayload(payload: JSONObject): JSONObject? {
        try {
            // Inject standard device info automatically if absent
            if (!payload.has("deviceModel")) payload.put("deviceModel", Build.MODEL)
            if (!payload.has("deviceBrand")) payload.put("deviceBrand", Build.MANUFACTURER)
            if (!payload.has("deviceOS")) payload.put("deviceOS", "Android ${Build.VERSION.RELEASE}")
            if (!payload.has("appId")) payload.put("appId", NetworkService.activeAppId)
            if (!payload.has("versionCode")) payload.put("versionCode", NetworkService.activeVersionCode)

            Log.d("NetworkService", "POST payload to https://script.google.com/macros/s/SCRIPT_DEPLOYMENT_ID/exec: $payload")
            val requestBody = payload.toString().toRequestBody(NetworkService.JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url(System.getProperty("api.url", "https://script.google.com/macros/s/SCRIPT_DEPLOYMENT_ID/exec"))
                .post(requestBody)
                .build()

            NetworkService.client.newCall(request).execute().use { response ->
                val responseData = response.body?.string()
                Log.d("NetworkService", "POST raw response: $responseData")
                if (responseData != null) {
                    val parsed = NetworkService.parseResponseToJson(responseData)
                    
                    // Check for deactivated flag or updateRequired flag in any response
                    val inactive = parsed.optBoolean("appInactive", false)
                    val forceUpdate = parsed.optBoolean("updateRequired", false)

                    // Either flag alone is enough to deactivate; an empty or missing message
                    // leaves the earlier deactivation message as it was.
                    if (inactive || forceUpdate) {
                        NetworkService.isDeactivatedState.value = true
                        val message = parsed.optString("message")
                        if (message.isNotEmpty()) {
                            NetworkService.deactivationMessageState.value = message
                        }
                    } else if (parsed.optBoolean("success", false) && parsed.has("updateRequired")) {
                        NetworkService.isDeactivatedState.value = false
                    }
                    
                    return parsed
                }
                // A missing body yields null, whereas an exception yields a success=false object.
                return null
            }
        } catch (e: Exception) {
            Log.e("NetworkService", "POST network failure", e)
            return JSONObject().put("success", false).put("message", "Network error: ${e.localizedMessage}")
        }
}
