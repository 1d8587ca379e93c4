/*
 * Exposes three methods to page JavaScript in a WebView: a success callback, an API URL lookup and
 * a flag that reports the app is present.
 */
package com.example

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat

/** The JavaScript interface that bridges JS to native. */
class RegistrationJsBridge(
            private val context: Context,
            private val onSuccess: (regId: String, name: String, email: String) -> Unit
        ) {
            @JavascriptInterface
            fun onRegistrationSuccess(regId: String, name: String, email: String) {
                // JavaScript interface methods run on a WebView background thread, so the callback
                // is posted to the main executor before touching UI state.
                val mainExecutor = ContextCompat.getMainExecutor(context)
                mainExecutor.execute {
                    onSuccess(regId, name, email)
                }
            }
            
            @JavascriptInterface
            fun getRegistrationApiUrl(): String {
                // Reads the api.url system property and falls back to a fixed URL when it is
                // unset.
                return System.getProperty("api.url", "https://script.google.com/macros/s/YOUR_SCRIPT_DEPLOYMENT_ID/exec")
            }

            /**
             * Always true, so page script can tell it runs inside the app.
             */
            @JavascriptInterface
            fun isApp(): Boolean = true
        }
