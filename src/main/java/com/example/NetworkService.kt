/*
 * Wraps the app's calls to a remote script endpoint. Writes go out as JSON POST bodies through
 * post, and reads go out as query-parameter GETs through get; both run on the IO dispatcher. Every
 * read asks the server first and keeps its in-memory cache only as a fallback for when the request
 * returns null or fails. Most writes drop the caches their change would make stale. Clock-in and
 * clock-out go further: when no server answer comes back, they queue the payload through
 * SessionManager and start one background sync run.
 */
package com.example

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object NetworkService {
    private const val TAG = "NetworkService"
    const val API_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"
    const val REGISTRATION_API_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"

    // App identity reported by the version check
    @Volatile var activeAppId: String = "com.example"
    @Volatile var activeVersionCode: Int = 2

    // Deactivation State
    val isDeactivatedState = MutableStateFlow<Boolean?>(null)
    /**
     * Neither flow is written in this object. isDeactivatedState starts at null, a third value
     * beside true and false, so collectors can tell a state that was never set from an explicit
     * false.
     */
    val deactivationMessageState = MutableStateFlow("")

    // In-memory cache
    private val profileCache = ConcurrentHashMap<String, Pair<JSONObject, Long>>()
    /**
     * Each entry pairs the last good result with the System.currentTimeMillis() taken when the
     * read began. The stamps are only written, never compared, so entries never expire; they live
     * until an invalidate call or clearCache removes them. These maps are keyed by regId, except
     * grievancesCache ("regId|isAdmin") and notificationsCache (regId, or "global" when regId is
     * null).
     */
    private val attendanceCache = ConcurrentHashMap<String, Pair<List<JSONObject>, Long>>()
    private val documentsCache = ConcurrentHashMap<String, Pair<List<JSONObject>, Long>>()
    private val grievancesCache = ConcurrentHashMap<String, Pair<List<JSONObject>, Long>>()
    private val notificationsCache = ConcurrentHashMap<String, Pair<List<JSONObject>, Long>>()
    @Volatile private var leavesCache: Pair<List<JSONObject>, Long>? = null
    @Volatile private var leaveConfigCache: Pair<JSONObject, Long>? = null
    @Volatile private var adminUsersCache: Pair<List<JSONObject>, Long>? = null
    @Volatile private var adminAttendanceCache: Pair<List<JSONObject>, Long>? = null
    /**
     * Holds the last status string per regId. adminUpdateUserApproval and clearCache are the only
     * code here that remove entries.
     */
    private val approvalStatusCache = ConcurrentHashMap<String, Pair<String, Long>>()

    /**
     * Drops all ten caches: the six maps and the four single slots. Because reads consult caches
     * only after a failed fetch, clearing changes offline answers alone. Until the next successful
     * fetch, lists come back empty, approval reads "PENDING" and notifications fall back to the
     * built-in set.
     */
    fun clearCache() {
        profileCache.clear()
        attendanceCache.clear()
        documentsCache.clear()
        grievancesCache.clear()
        notificationsCache.clear()
        approvalStatusCache.clear()
        leavesCache = null
        leaveConfigCache = null
        adminUsersCache = null
        adminAttendanceCache = null
        Log.d(TAG, "NetworkService Cache cleared.")
    }

    fun invalidateProfile(regId: String) {
        profileCache.remove(regId)
    }
    /**
     * The admin-wide attendance slot is dropped too, because a change to one user's attendance can
     * make that combined list stale.
     */
    fun invalidateAttendance(regId: String) {
        attendanceCache.remove(regId)
        adminAttendanceCache = null
    }
    fun invalidateDocuments(regId: String) {
        documentsCache.remove(regId)
    }
    /**
     * The whole map is cleared because its keys join regId with the admin flag. No single regId
     * selects every entry that might hold a changed grievance.
     */
    fun invalidateGrievances() = grievancesCache.clear()
    /**
     * A broadcast may show under the "global" key and under any regId key, so every entry is
     * dropped.
     */
    fun invalidateNotifications() = notificationsCache.clear()
    fun invalidateLeaves() { leavesCache = null }

    /**
     * Each timeout bounds one phase (connect, read or write) on its own, so one request can run
     * past 30 seconds in total. Redirects are followed, including those that switch between HTTP
     * and HTTPS. The client is internal so other module code can reuse this one instance and its
     * connection pool.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Labels request bodies as UTF-8 plain text; the JSON payload text is sent under that type.
     */
    internal val JSON_MEDIA_TYPE = "text/plain; charset=utf-8".toMediaType()

    /**
     * Moves the blocking postPayload call onto the IO dispatcher so a main-thread caller only
     * suspends. The nullable result is passed through unchanged.
     */
    internal suspend fun post(payload: JSONObject): JSONObject? = withContext(Dispatchers.IO) { postPayload(payload) }

    /**
     * Returns the raw body text. Every read feeds it to parseResponseToJson, and every read treats
     * null as offline and answers from its cache.
     */
    private suspend fun get(params: Map<String, String>): String? = withContext(Dispatchers.IO) { httpGet(params) }

    // ── PARSE RESPONSE ─────────────────────────────────────────────────
    internal fun parseResponseToJson(raw: String): JSONObject {
        // The trimmed text is used both for the parse attempts and for the excerpt in the failure
        // message.
        val cleanRaw = raw.trim()
        return try {
            JSONObject(cleanRaw)
        } catch (e: Exception) {
            // Try to extract substring containing JSON object
            val start = cleanRaw.indexOf("{")
            // Fallback for JSON wrapped in other text. The span runs from the first "{" to the
            // last "}", so callback({"success":true}) parses as {"success":true}.
            val end = cleanRaw.lastIndexOf("}")
            // start < end rejects a body with no braces (both indexes are -1) and one like "}{",
            // where start is 1 and end is 0.
            if (start >= 0 && start < end) {
                try {
                    val subJson = cleanRaw.substring(start, end + 1)
                    JSONObject(subJson)
                } catch (e2: Exception) {
                    // The message quotes at most 200 characters of the trimmed body and adds "..."
                    // only when the body was longer. For example, a 350-character HTML page yields
                    // its first 200 characters plus "...". The "Response parsing failed:" prefix
                    // is what answeredByServer checks for.
                    JSONObject().put("success", false).put("message", "Response parsing failed: ${cleanRaw.take(200)}${if (cleanRaw.length > 200) "..." else ""}")
                }
            } else {
                // Reached when no ordered brace pair exists, for example an empty body or a
                // plain-text error page.
                JSONObject().put("success", false).put("message", "Response parsing failed: ${cleanRaw.take(200)}${if (cleanRaw.length > 200) "..." else ""}")
            }
        }
    }

    /**
     * Never returns null; a null post result becomes a local failure object. The identity fields
     * are set before the request, so they hold even when the server can't be reached.
     */
    suspend fun checkAppVersion(context: android.content.Context): JSONObject {
        val appId = context.packageName
        val versionCode = try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // On API 28 and later, longVersionCode keeps the major version in its upper 32
                // bits, and toInt keeps only the lower 32 bits, the plain versionCode. For
                // example, major 1 with code 7 gives 4294967303, and toInt gives 7.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: Exception) {
            // Any failure reading package info reports the same number activeVersionCode starts
            // with.
            2 // Fallback when package info is unavailable
        }

        activeAppId = appId
        activeVersionCode = versionCode

        val payload = JSONObject()
            .put("action", "check_app_version")
            .put("appId", appId)
            .put("versionCode", versionCode)
        val result = post(payload)
        return result ?: JSONObject().put("success", false).put("message", "Could not reach version servers.")
    }

    /**
     * The password travels in the POST body, not in the URL. Nothing is cached, and a null result
     * is passed straight to the caller.
     */
    suspend fun login(regId: String, password: String): JSONObject? {
        val payload = JSONObject()
            .put("action", "login")
            .put("regId", regId)
            .put("password", password)
        return post(payload)
    }

    // Single offline sync runner to prevent parallel sync loops
    private val syncScope = CoroutineScope(Dispatchers.IO)
    @Volatile internal var isSyncingInProgress = false

    @Synchronized fun triggerBackgroundSync(context: android.content.Context) {
        if (isSyncingInProgress) return
        isSyncingInProgress = true
        // The fully qualified name reaches the top-level function in com.example. Unqualified, the
        // call would resolve to this member and recurse.
        syncScope.launch { com.example.triggerBackgroundSync(context) }
    }

    // postPayload's and parseResponseToJson's own failures stand for an answer that never came
    private fun answeredByServer(response: JSONObject) = response.optString("message")
        .let { !it.startsWith("Network error:") && !it.startsWith("Response parsing failed:") }

    /**
     * Sends the punch with device model, brand and OS attached, and never returns null. The
     * outcome is the live success reply, the server's own refusal unchanged, or a queued event
     * reported as an offline success. Attendance caches are dropped on every path before that
     * choice.
     */
    suspend fun clockIn(
        context: android.content.Context,
        regId: String,
        name: String,
        location: String,
        date: String,
        time: String
    ): JSONObject {
        val payload = JSONObject()
            .put("action", "clockin")
            .put("regId", regId)
            .put("name", name)
            .put("location", location)
            .put("date", date)
            .put("time", time)
            .put("deviceModel", android.os.Build.MODEL)
            .put("deviceBrand", android.os.Build.MANUFACTURER)
            .put("deviceOS", "Android ${android.os.Build.VERSION.RELEASE}")

        Log.d(TAG, "Initiating Clock In for $regId at $time")
        // Any exception becomes null, which sends the event down the offline queue path.
        val response = try {
            // The live response is awaited (the client's own timeouts bound it), so a late one isn't lost
            clockInResult(payload)
        } catch (e: Exception) {
            Log.e(TAG, "Clock In direct connection timed out/failed. Queuing offline.", e)
            null
        }

        // Invalidate attendance cache to ensure new record fetches immediately on success
        invalidateAttendance(regId)

        // Success check
        if (response != null && response.optBoolean("success", false)) {
            Log.d(TAG, "Clock In recorded live successfully.")
            return response
        }
        // The server's own refusal is answered as it is
        if (response != null && answeredByServer(response)) return response

        // Network failure, timeout or parse error -> Save to local cache queue
        Log.w(TAG, "Clock In failed or timed out. Queuing event offline: $payload")
        // Reached only when no real server answer exists. For example,
        // {"success":false,"message":"Already clocked in"} was returned above as a refusal, while
        // a message starting "Response parsing failed:" lands here. The queued entry is the
        // payload's JSON text, so it keeps the date and time given at the call rather than when it
        // is later sent.
        val session = SessionManager(context)
        session.addPendingSyncEvent(payload.toString())

        // Report the event as saved offline
        triggerBackgroundSync(context)
        // Callers can tell this result from a live success only by the "(Saved Offline)" message
        // text, since success is true in both.
        return JSONObject()
            .put("success", true)
            .put("message", "✓ Clocked In successfully (Saved Offline)")
    }

    /**
     * Follows the same three-way outcome as clockIn; the payload carries no name field.
     */
    suspend fun clockOut(
        context: android.content.Context,
        regId: String,
        location: String,
        date: String,
        time: String
    ): JSONObject {
        val payload = JSONObject()
            .put("action", "clockout")
            .put("regId", regId)
            .put("location", location)
            .put("date", date)
            .put("time", time)
            .put("deviceModel", android.os.Build.MODEL)
            .put("deviceBrand", android.os.Build.MANUFACTURER)
            .put("deviceOS", "Android ${android.os.Build.VERSION.RELEASE}")

        Log.d(TAG, "Initiating Clock Out for $regId at $time")
        val response = try {
            // The live response is awaited (the client's own timeouts bound it), so a late one isn't lost
            clockOutResult(payload)
        } catch (e: Exception) {
            Log.e(TAG, "Clock Out direct connection timed out/failed. Queuing offline.", e)
            null
        }

        // Invalidate attendance cache to ensure new record fetches immediately on success
        invalidateAttendance(regId)

        // Success check
        if (response != null && response.optBoolean("success", false)) {
            Log.d(TAG, "Clock Out recorded live successfully.")
            return response
        }
        // The server's own refusal is answered as it is
        if (response != null && answeredByServer(response)) return response

        // Network failure, timeout or parse error -> Save to local cache queue
        Log.w(TAG, "Clock Out failed or timed out. Queuing event offline: $payload")
        val session = SessionManager(context)
        session.addPendingSyncEvent(payload.toString())

        // Report the event as saved offline
        triggerBackgroundSync(context)
        // As in clockIn, the offline result reports success and differs only in its message.
        return JSONObject()
            .put("success", true)
            .put("message", "✓ Clocked Out successfully (Saved Offline)")
    }

    /**
     * Returns the server's logs on success and caches them under regId. On a null body, an
     * unsuccessful reply or a thrown parse error, it returns the last cached list, or an empty
     * list.
     */
    suspend fun getAttendance(regId: String): List<JSONObject> {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "get_attendance", "regId" to regId)
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    // A successful reply with no "logs" array returns empty without touching the
                    // cache, so an older cached list stays in place for offline use.
                    val logsArr = response.optJSONArray("logs") ?: return emptyList()
                    val list = mutableListOf<JSONObject>()
                    for (i in 0 until logsArr.length()) {
                        // getJSONObject throws when an element isn't an object. The catch below
                        // then sends the call to the cached fallback and discards the partial
                        // list.
                        list.add(logsArr.getJSONObject(i))
                    }
                    // now was taken before the request, so the stamp records when the fetch began.
                    attendanceCache[regId] = Pair(list, now)
                    return list
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error matching attendance log list", e)
            }
        }
        // fallback cached data
        val cached = attendanceCache[regId]
        return cached?.first ?: emptyList()
    }

    suspend fun uploadDoc(
        regId: String,
        name: String,
        docType: String,
        fileBase64: String,
        fileName: String,
        mimeType: String
    ): JSONObject? {
        val payload = JSONObject()
            .put("action", "upload_doc")
            .put("regId", regId)
            .put("name", name)
            .put("documentType", docType)
            .put("fileBase64", fileBase64)
            .put("fileName", fileName)
            .put("mimeType", mimeType)
        // Invalidated before the post, so even a failed upload leaves no stale list for offline
        // reads. The whole Base64 file is held in memory inside the JSON body.
        invalidateDocuments(regId)
        return post(payload)
    }

    suspend fun getDocuments(regId: String): List<JSONObject> {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "get_documents", "regId" to regId)
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    val docsArr = response.optJSONArray("documents") ?: return emptyList()
                    val list = mutableListOf<JSONObject>()
                    for (i in 0 until docsArr.length()) {
                        list.add(docsArr.getJSONObject(i))
                    }
                    documentsCache[regId] = Pair(list, now)
                    return list
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching documents", e)
            }
        }
        // Offline with no earlier success for this regId, the result is an empty list.
        val cached = documentsCache[regId]
        return cached?.first ?: emptyList()
    }

    suspend fun raiseGrievance(
        regId: String,
        name: String,
        title: String,
        description: String,
        fileBase64: String?,
        fileName: String?,
        mimeType: String?
    ): JSONObject? {
        val payload = JSONObject()
            .put("action", "raise_grievance")
            .put("regId", regId)
            .put("name", name)
            .put("title", title)
            .put("description", description)
        // Attachment is sent only when all of its parts are present
        if (fileBase64 != null && fileName != null && mimeType != null) {
            payload.put("fileBase64", fileBase64)
            payload.put("fileName", fileName)
            payload.put("mimeType", mimeType)
        }
        // Every grievance list is dropped before posting, whatever the outcome of the post.
        invalidateGrievances()
        return post(payload)
    }

    /**
     * The cache key keeps a user's own view apart from the admin view. For example, "E42|true" and
     * "E42|false" are separate entries. The flag is sent as the literal string "true" or "false".
     */
    suspend fun getGrievances(regId: String, isAdmin: Boolean): List<JSONObject> {
        val key = "$regId|$isAdmin"
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "get_grievances", "regId" to regId, "isAdmin" to if (isAdmin) "true" else "false")
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    val gArr = response.optJSONArray("grievances") ?: return emptyList()
                    val list = mutableListOf<JSONObject>()
                    for (i in 0 until gArr.length()) {
                        list.add(gArr.getJSONObject(i))
                    }
                    grievancesCache[key] = Pair(list, now)
                    return list
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching grievances", e)
            }
        }
        return grievancesCache[key]?.first ?: emptyList()
    }

    suspend fun adminUpdateGrievance(
        id: String,
        status: String,
        remarks: String
    ): JSONObject? {
        val payload = JSONObject()
            .put("action", "admin_update_grievance")
            .put("id", id)
            .put("status", status)
            .put("remarks", remarks)
        // Status changes clear all grievance views, since both admin and user lists may show this
        // record.
        invalidateGrievances()
        return post(payload)
    }

    /**
     * Shares the fetch-then-fallback pattern, but stores the result in one slot, not a per-user
     * map.
     */
    suspend fun adminGetUsers(): List<JSONObject> {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "admin_get_users")
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    val uArr = response.optJSONArray("users") ?: return emptyList()
                    val list = mutableListOf<JSONObject>()
                    for (i in 0 until uArr.length()) {
                        list.add(uArr.getJSONObject(i))
                    }
                    adminUsersCache = Pair(list, now)
                    return list
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error admin fetching users", e)
            }
        }
        // updateProfile, adminUpdateUserApproval and adminUpdateUserRole each null this slot, so
        // offline reads after them return empty.
        return adminUsersCache?.first ?: emptyList()
    }

    /**
     * Its slot is also cleared by invalidateAttendance, so any user's clock-in or clock-out
     * empties the offline fallback for this list.
     */
    suspend fun adminGetAttendance(): List<JSONObject> {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "admin_get_attendance")
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    val logsArr = response.optJSONArray("logs") ?: return emptyList()
                    val list = mutableListOf<JSONObject>()
                    for (i in 0 until logsArr.length()) {
                        list.add(logsArr.getJSONObject(i))
                    }
                    adminAttendanceCache = Pair(list, now)
                    return list
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error admin fetching attendance", e)
            }
        }
        return adminAttendanceCache?.first ?: emptyList()
    }

    /**
     * Removes that user's cached approval status and the user list, since both may show the old
     * value.
     */
    suspend fun adminUpdateUserApproval(regId: String, approvedStatus: String): JSONObject? {
        val payload = JSONObject()
            .put("action", "admin_update_user_approval")
            .put("regId", regId)
            .put("approved", approvedStatus)
        approvalStatusCache.remove(regId)
        adminUsersCache = null
        return post(payload)
    }

    suspend fun adminUpdateUserRole(regId: String, role: String): JSONObject? {
        val payload = JSONObject()
            .put("action", "admin_update_user_role")
            .put("regId", regId)
            .put("role", role)
        // Only the user list is dropped, because roles aren't in any other cache here.
        adminUsersCache = null
        return post(payload)
    }


    /**
     * A successful reply missing "approved" counts as "APPROVED". With no usable reply and no
     * cached entry, the answer is "PENDING". For example, a new regId on a device that can't reach
     * the server gets "PENDING".
     */
    suspend fun getApprovalStatus(regId: String): String {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "get_approval_status", "regId" to regId)
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    val status = response.optString("approved", "APPROVED")
                    approvalStatusCache[regId] = Pair(status, now)
                    return status
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching approval status", e)
            }
        }
        val cached = approvalStatusCache[regId]
        return cached?.first ?: "PENDING" // Not approved while offline or unregistered
    }

    suspend fun getNotifications(regId: String? = null): List<JSONObject> {
        // A blank but non-null regId such as "" keeps "" as its key, yet it is not sent as a
        // parameter. Its request is therefore the global one, cached apart from "global".
        val key = regId ?: "global"
        val now = System.currentTimeMillis()
        val params = mutableMapOf("action" to "get_notifications")
        if (!regId.isNullOrBlank()) {
            params["regId"] = regId
        }
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    // The first array found among four field names wins, in the order listed. A
                    // successful reply with none of them falls through to the cache and then to
                    // the built-in list.
                    val nArr = response.optJSONArray("notifications")
                        ?: response.optJSONArray("logs")
                        ?: response.optJSONArray("data")
                        ?: response.optJSONArray("bulletins")

                    if (nArr != null) {
                        val list = mutableListOf<JSONObject>()
                        for (i in 0 until nArr.length()) {
                            list.add(nArr.getJSONObject(i))
                        }
                        notificationsCache[key] = Pair(list, now)
                        return list
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing get_notifications", e)
            }
        }
        // A cached list for this key, even one holding the built-in notices, is preferred over
        // building the defaults again.
        notificationsCache[key]?.let { return it.first }

        // These notices are returned only when the fetch failed and nothing is cached for the key.
        val builtInNotices = listOf(
            JSONObject()
                .put("id", "N1")
                .put("title", "📣 Dynamic Guard Verification")
                .put("body", "GPS Guard Engine is live. Check-ins are validated in real-time with automatic workspace logging.")
                .put("createdAt", "2026-06-03 09:00"),
            JSONObject()
                .put("id", "N2")
                .put("title", "📂 Self-Service Portal Active")
                .put("body", "All employees can now upload identity documents and submit inquiries instantly to Sheets.")
                .put("createdAt", "2026-06-02 14:10"),
            JSONObject()
                .put("id", "N3")
                .put("title", "💼 Workforce Guidelines")
                .put("body", "Welcome to Acme Fieldworks! Please file all feedback and issues under the Help & Support center.")
                .put("createdAt", "2026-06-01 10:30")
        )
        // Caching the defaults means later failed fetches return them from the step above until an
        // invalidate or clearCache.
        notificationsCache[key] = Pair(builtInNotices, now)
        return builtInNotices
    }

    /**
     * The caller supplies the id, day count and creation time. The status always goes out as
     * "PENDING", whatever the caller intends.
     */
    suspend fun applyLeave(
        id: String,
        regId: String,
        userName: String,
        type: String,
        startDate: String,
        endDate: String,
        reason: String,
        days: Int,
        createdAt: String
    ): JSONObject? {
        val payload = JSONObject()
            .put("action", "apply_leave")
            .put("id", id)
            .put("regId", regId)
            .put("userName", userName)
            .put("type", type)
            .put("startDate", startDate)
            .put("endDate", endDate)
            .put("reason", reason)
            .put("days", days)
            .put("status", "PENDING")
            .put("createdAt", createdAt)
        // Leaves share one slot, so any new request clears the offline list for every user.
        invalidateLeaves()
        return post(payload)
    }

    /**
     * Like applyLeave, it clears the shared leave slot before posting.
     */
    suspend fun updateLeaveStatus(id: String, status: String): JSONObject? {
        val payload = JSONObject()
            .put("action", "update_leave_status")
            .put("id", id)
            .put("status", status)
        invalidateLeaves()
        return post(payload)
    }

    /**
     * Returns everyone's leaves from a single slot. A successful reply without a "leaves" array
     * returns empty and keeps the old slot.
     */
    suspend fun getLeaves(): List<JSONObject> {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "get_leaves")
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (response.optBoolean("success", false)) {
                    val lArr = response.optJSONArray("leaves") ?: return emptyList()
                    val list = mutableListOf<JSONObject>()
                    for (i in 0 until lArr.length()) {
                        list.add(lArr.getJSONObject(i))
                    }
                    leavesCache = Pair(list, now)
                    return list
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching leaves from Sheets", e)
            }
        }
        // Return last cached leaves instead of empty list if server is offline/error
        return leavesCache?.first ?: emptyList()
    }

    /**
     * The stored config is dropped before posting, so offline reads then return null until a later
     * fetch works.
     */
    suspend fun updateLeaveConfig(maxCL: Int, maxML: Int): JSONObject? {
        val payload = JSONObject()
            .put("action", "update_leave_config")
            .put("maxCL", maxCL)
            .put("maxML", maxML)
        leaveConfigCache = null
        return post(payload)
    }

    /**
     * Unlike the list reads, there is no success check. Whatever object parseResponseToJson
     * yields, including its failure object, is cached and returned. The cache is read only when
     * get returns null.
     */
    suspend fun getLeaveConfig(): JSONObject? {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "get_leave_config")
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                leaveConfigCache = Pair(response, now)
                return response
            } catch (e: Exception) {}
        }
        return leaveConfigCache?.first
    }

    /**
     * A blank or null regId sends the notice without a target. Otherwise regId is trimmed first,
     * so " E42 " goes out as "E42".
     */
    suspend fun adminBroadcastNotification(title: String, body: String, regId: String? = null): JSONObject? {
        val payload = JSONObject()
            .put("action", "broadcast_notification")
            .put("title", title)
            .put("body", body)
        if (!regId.isNullOrBlank()) {
            payload.put("regId", regId.trim())
        }
        invalidateNotifications()
        return post(payload)
    }

    /**
     * On an unsuccessful reply, a cached profile is preferred; failing that, the server's failure
     * object is returned so the caller can show its message. The result is null only when no body
     * arrived and nothing is cached.
     */
    suspend fun getProfile(regId: String): JSONObject? {
        val now = System.currentTimeMillis()
        val params = mapOf("action" to "get_profile", "regId" to regId)
        val raw = get(params)
        if (raw != null) {
            try {
                val response = parseResponseToJson(raw)
                if (!response.optBoolean("success", false)) return profileCache[regId]?.first ?: response
                profileCache[regId] = Pair(response, now)
                return response
            } catch (e: Exception) {}
        }
        return profileCache[regId]?.first
    }

    suspend fun updateProfile(regId: String, updates: JSONObject): JSONObject? {
        val payload = JSONObject()
            .put("action", "update_profile")
            .put("regId", regId)
            .put("updates", updates)
        // Also drops the admin user list slot on the next line, so neither offline view shows the
        // old profile.
        invalidateProfile(regId)
        adminUsersCache = null
        return post(payload)
    }

    // ── ADMIN: MIGRATE DATABASE SCHEMA ───────────────────────
    suspend fun adminMigrateDatabaseSchema(): JSONObject? {
        // Every cache is cleared before the request is even sent, so offline reads lose their
        // fallbacks whatever the migration's outcome.
        val payload = JSONObject().put("action", "admin_migrate")
        clearCache()
        return post(payload)
    }

}
