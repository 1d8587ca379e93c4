/*
 * Mirrors page load progress into a Compose state flag, so the UI can show an overlay while a page
 * loads.
 */
package com.example

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/** The WebViewClient that toggles the loading overlay. */
class RegistrationWebViewClient(
            private val isPageLoading: MutableState<Boolean>
        ) : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Set on every page start, including redirects and in-page navigations.
                isPageLoading.value = true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                isPageLoading.value = false
            }
            /**
             * Returning false lets this WebView load every navigation itself instead of handing it
             * to another app.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        }
