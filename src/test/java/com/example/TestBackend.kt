package com.example

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.rules.ExternalResource

fun ok(): JSONObject = JSONObject().put("success", true)

/**
 * The tests' own server double behind the api.url setting: each action gets the answer the test set for it
 * (a failure otherwise), and every request is recorded as JSON (a POST's body, a GET's query).
 */
class TestBackend : ExternalResource() {
    val server = MockWebServer()
    val received = CopyOnWriteArrayList<JSONObject>()
    private val answers = ConcurrentHashMap<String, (JSONObject) -> JSONObject>()

    fun on(action: String, answer: (JSONObject) -> JSONObject) { answers[action] = answer }
    fun sent(action: String) = received.filter { it.optString("action") == action }

    /** Stores a session for [role] as a login would, before MainActivity starts. */
    fun loginAs(role: String, regId: String = "R1", name: String = "Test User") =
        SessionManager(ApplicationProvider.getApplicationContext()).apply {
            saveSession(regId, name, "", role)
            userApprovalStatus = "APPROVED"
        }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val req = if (request.method == "POST") JSONObject(request.body.readUtf8())
                else JSONObject().apply { url.queryParameterNames.forEach { put(it, url.queryParameter(it)) } }
                received.add(req)
                val answer = answers[req.optString("action")]?.invoke(req)
                return MockResponse().setBody((answer ?: JSONObject().put("success", false).put("message", "no answer")).toString())
            }
        }
        server.start()
        System.setProperty("api.url", server.url("/exec").toString())
        NetworkService.clearCache()
        NetworkService.isDeactivatedState.value = null
        NetworkService.isSyncingInProgress = false
        on("check_app_version") { ok().put("updateRequired", false) }
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    override fun after() {
        scenarios.forEach { it.close() }
        server.shutdown()
    }
}

/** Waits (network and location answers come from other threads) until a node shows [text]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
