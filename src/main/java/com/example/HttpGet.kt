/*
 * Builds a GET URL from a base address and URL-encoded query parameters, sends it with the shared
 * NetworkService client, and returns the raw body text, or null on any exception.
 */
package com.example

import android.util.Log
import java.net.URLEncoder
import okhttp3.Request

suspend fun httpGet(params: Map<String, String>): String? {
        try {
            // The base URL comes from the api.url system property when it is set; only values are
            // encoded, keys are appended as they are.
            val urlBuilder = StringBuilder(System.getProperty("api.url", "https://script.google.com/macros/s/SCRIPT_DEPLOYMENT_ID/exec"))
            urlBuilder.append("?")
            for ((key, value) in params) {
                urlBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&")
            }
            // dropLast(1) strips the trailing '&', or the lone '?' when params is empty: {a=1}
            // builds base?a=1& and becomes base?a=1.
            val requestUrl = urlBuilder.toString().dropLast(1)
            Log.d("NetworkService", "GET request: $requestUrl")

            val request = Request.Builder()
                .url(requestUrl)
                .get()
                .build()

            NetworkService.client.newCall(request).execute().use { response ->
                val responseData = response.body?.string()
                Log.d("NetworkService", "GET raw response length: ${responseData?.length ?: 0}")
                return responseData
            }
        } catch (e: Exception) {
            Log.e("NetworkService", "GET network failure", e)
            return null
        }
}
