/*
 * Covers the documents, tickets, notices and profile screens against the TestBackend double,
 * logged in by the @Before step. Where a screen both writes and reads, the handlers share one JSON
 * value, so an upload, ticket or profile edit shows up in the next list or profile fetch. File
 * choices go through pick, which answers the system picker request that Robolectric recorded
 * instead of showing a picker.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Documents, support tickets, notices and the profile. */
@RunWith(RobolectricTestRunner::class)
class EmployeeTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs after the rules' before() and before each test calls launchMain, so the activity starts
     * already logged in.
     */
    @Before fun user() { backend.loginAs("User", name = "Asha Rao") }

    /** Answers the system picker that the last click opened with [bytes] as the chosen file. */
    private fun pick(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
        // The bytes written here are what the upload test later decodes from fileBase64.
        val file = File.createTempFile("pick", ".pdf").apply { writeBytes(bytes) }
        // Lets the click's launch of the picker settle first; otherwise
        // nextStartedActivityForResult may not hold the request yet.
        compose.waitForIdle()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun pickedPdfIsUploadedForThatDocumentAndShownSecured() {
        val docs = JSONArray()
        // The upload handler records the document under its documentType, which get_documents then
        // returns, so the card can switch to its uploaded state.
        backend.on("upload_doc") { docs.put(JSONObject().put("documentType", it.getString("documentType")).put("url", "http://x/1.pdf")); ok() }
        backend.on("get_documents") { ok().put("documents", docs) }
        val scenario = backend.launchMain()
        compose.onNodeWithText("Documents").performClick()
        // The first Upload PDF button belongs to the id_proof document, as the documentType check
        // below requires.
        compose.onAllNodesWithText("Upload PDF")[0].performClick()
        pick(scenario, "%PDF-1.4 payslip".toByteArray())
        compose.waitForText("Secured on Drive")
        compose.onNodeWithText("Replace").assertExists()
        compose.onNodeWithText("Open").performClick()
        // Open must start an activity that views the stored url itself.
        scenario.onActivity { assertEquals("http://x/1.pdf", shadowOf(it).nextStartedActivity.dataString) }
        val sent = backend.sent("upload_doc").single()
        assertEquals("id_proof", sent.getString("documentType"))
        // Decoding with NO_WRAP must give back the exact picked bytes.
        assertEquals("%PDF-1.4 payslip", String(Base64.decode(sent.getString("fileBase64"), Base64.NO_WRAP)))
    }

    @Test fun ticketIsSentAndListedAndAnAttachmentOver2_5MbIsRefused() {
        val tickets = JSONArray()
        // Ids count up from G1 using the list length, and new tickets come back PENDING.
        backend.on("raise_grievance") { tickets.put(JSONObject().put("id", "G${tickets.length() + 1}").put("title", it.getString("title")).put("status", "PENDING")); ok() }
        backend.on("get_grievances") { ok().put("grievances", tickets) }
        val scenario = backend.launchMain()
        compose.onNodeWithText("Tickets").performClick()
        compose.onNodeWithText("New Ticket").performClick()
        compose.onNodeWithText("Subject").performTextInput("Payslip missing")
        compose.onNodeWithText("Description").performTextInput("November")
        compose.onNodeWithText("Submit Ticket").performClick()
        // The form closes after a successful submit, which brings back the New Ticket button.
        compose.waitForText("New Ticket")
        compose.waitForText("Payslip missing")
        assertEquals("R1", backend.sent("raise_grievance").single().getString("regId"))

        compose.onNodeWithText("New Ticket").performClick()
        compose.onNodeWithText("Subject").performTextInput("Scan")
        compose.onNodeWithText("Attach File").performClick()
        // 22 * 1024 * 1024 bytes is reported as 22.0MB, so the size check divides by 1024 twice.
        // Anything over 2.5 of those units is refused.
        pick(scenario, ByteArray(22 * 1024 * 1024))
        compose.onNodeWithText("Submit Ticket").performClick()
        compose.waitForText("Attachment too large (22.0MB). Limit is 2.5MB.")
        // The oversized ticket never reaches the server; only the first one was sent.
        assertEquals(1, backend.sent("raise_grievance").size)
    }

    @Test fun noticesForTheUserShow() {
        backend.on("get_notifications") {
            ok().put("notifications", JSONArray().put(JSONObject().put("title", "Office closed").put("body", "Friday is a holiday").put("createdAt", "2026-12-10 09:00")))
        }
        backend.launchMain()
        compose.onNodeWithText("Notices").performClick()
        compose.waitForText("Office closed")
        compose.onNodeWithText("Friday is a holiday").assertExists()
        compose.onNodeWithText("2026-12-10 09:00").assertExists()
        assertEquals("R1", backend.sent("get_notifications").single().getString("regId"))
    }

    @Test fun profileEditIsSentAndTheNewNameShows() {
        val profile = JSONObject().put("First Name", "Asha").put("Last Name", "Rao")
        backend.on("get_profile") { ok().put("profile", profile) }
        // Merges each key of the sent updates into the shared profile and returns it, like a
        // server that saves and echoes the profile.
        backend.on("update_profile") { u -> u.getJSONObject("updates").let { up -> up.keys().forEach { profile.put(it, up.get(it)) } }; ok().put("profile", profile) }
        backend.launchMain()
        compose.onNodeWithText("Profile").performClick()
        compose.waitForText("First Name: Asha")
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("First Name").performTextReplacement("Ashwini")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Your profile changes have been synchronized successfully!")
        // The header joins First Name and Last Name, so the merged profile yields Ashwini Rao.
        compose.onNodeWithText("Ashwini Rao").assertExists()
        assertEquals("Ashwini", backend.sent("update_profile").single().getJSONObject("updates").getString("First Name"))
    }
}
