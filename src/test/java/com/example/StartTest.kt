/*
 * Walks the app from launch to home and back: the version gate, login against the server's answer,
 * the supervisor geofence, registration through the WebView's JavaScript bridge, session expiry
 * and logout. answerLogin makes the double accept only the password 1990-01-01. session builds a
 * fresh SessionManager on each access, so assertions see what the app stored last.
 */
package com.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, update block, login, supervisor gate, registration, logout. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()
    private val session get() = SessionManager(ApplicationProvider.getApplicationContext())

    private fun answerLogin(role: String) = backend.on("login") {
        // The reply echoes the sent regId, so the stored session must hold what was typed.
        if (it.getString("password") == "1990-01-01") ok().put("regId", it.getString("regId")).put("name", "Asha Rao").put("role", role)
        else JSONObject().put("success", false).put("message", "Incorrect Date of Birth or Registration ID")
    }

    private fun typeLogin(regId: String, password: String) {
        compose.onNodeWithText("Registration ID").performTextInput(regId)
        compose.onNodeWithText("Password (Date of Birth)").performTextInput(password)
        compose.onNodeWithText("Login").performClick()
    }

    @Test fun wrongPasswordShowsServerMessageThenLoginOpensHome() {
        answerLogin("User")
        backend.launchMain()
        typeLogin("R1", "1990-01-02")
        compose.waitForText("Incorrect Date of Birth or Registration ID")
        // Replaces the wrong password and leaves the Registration ID typed earlier in place.
        compose.onNodeWithText("Password (Date of Birth)").performTextReplacement("1990-01-01")
        compose.onNodeWithText("Login").performClick()
        compose.waitForText("Asha Rao")
        assertEquals("R1", session.regId)
    }

    @Test fun supervisorOutside100MetresIsRefused() {
        answerLogin("Field Supervisor")
        // These office coordinates lie over a thousand kilometres from the device position the
        // dashboard test shows, far beyond the 100 m a supervisor is allowed.
        backend.on("get_profile") { ok().put("profile", JSONObject().put("Office Latitude", "19.0760").put("Office Longitude", "72.8777")) }
        backend.launchMain()
        typeLogin("SUP1", "1990-01-01")
        compose.waitForText("Geofence Restrained", substring = true)
        // A refused supervisor gets no stored session.
        assertFalse(session.isLoggedIn)
    }

    /**
     * Searches the view tree depth-first for the first WebView, since the registration page is not
     * a Compose node.
     */
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test fun registrationOpensSetupDialogWhoseLoginStoresTheSession() {
        answerLogin("User")
        backend.on("update_profile") { ok() }
        val scenario = backend.launchMain()
        compose.onNodeWithText("Register").performClick()
        compose.waitForIdle()
        lateinit var bridge: RegistrationJsBridge
        // The bridge is the object the activity registered under the name Android; calling it
        // directly stands in for the page's JavaScript.
        scenario.onActivity { bridge = shadowOf(findWebView(it.window.decorView)).getJavascriptInterface("Android") as RegistrationJsBridge }
        bridge.onRegistrationSuccess("EMP001", "Asha Rao", "asha@example.com")
        compose.waitForText("Set Up Your Login")
        compose.onNodeWithText("EMP001").assertExists()
        compose.onNodeWithText("Your Password (Date of Birth)").performTextInput("1990-01-01")
        // Continue logs in with the new regId and the typed date of birth, which answerLogin
        // accepts.
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Asha Rao")
        assertEquals("EMP001", session.regId)
        compose.waitUntil(5_000) { backend.sent("update_profile").isNotEmpty() }
        // After this first login, the app reports App Installed as YES through update_profile.
        assertEquals("YES", backend.sent("update_profile")[0].getJSONObject("updates").getString("App Installed"))
    }

    @Test fun updateRequiredBlocksUntilRefreshIsAnsweredOtherwise() {
        backend.on("check_app_version") { ok().put("updateRequired", true).put("message", "Please install 1.2").put("latestVersionName", "1.2") }
        backend.launchMain()
        compose.waitForText("Please install 1.2")
        compose.onNodeWithText("Latest version: 1.2").assertExists()
        // Swapping the handler while the block is showing makes the next check, sent by Refresh,
        // clear it.
        backend.on("check_app_version") { ok().put("updateRequired", false).put("message", "Up to date") }
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Workforce Login")
    }

    @Test fun expiredSessionLandsOnLogin() {
        // 25 hours is past the 24-hour limit checked in RulesTest.
        backend.loginAs("User").loginTimestamp = System.currentTimeMillis() - 25 * 3600_000L
        backend.launchMain()
        compose.waitForText("Workforce Login")
        assertFalse(session.isLoggedIn)
    }

    @Test fun logoutReturnsToLoginAndForgetsThePassword() {
        backend.loginAs("User", name = "Asha Rao").savedPassphrase = "1990-01-01"
        backend.launchMain()
        compose.onNodeWithText("Logout").performClick()
        compose.waitForText("Workforce Login")
        assertFalse(session.isLoggedIn)
        // Logout clears the stored password as well as the session.
        assertNull(session.savedPassphrase)
    }
}
