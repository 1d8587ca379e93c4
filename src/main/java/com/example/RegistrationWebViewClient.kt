package com.example

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/** The WebViewClient that toggles the loading overlay. */
class RegistrationWebViewClient(
            private val isPageLoading: MutableState<Boolean>
        ) : android.webkit.WebViewClient() {
            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                isPageLoading.value = true
            }
            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                isPageLoading.value = false
            }
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: android.webkit.WebResourceRequest?): Boolean {
                return false
            }
        }
