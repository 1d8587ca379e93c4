/*
 * Keeps the user's session, attendance and break state, a local leave cache, a queue of pending
 * sync events, geofence and shift settings, and app deactivation state, all in one private
 * SharedPreferences file. Each property reads or writes its key directly, with no in-memory copy.
 * List-valued data is stored as one JSON array of strings under a single key, and every change
 * reads the whole array, modifies it and writes it back. saveSession and clearSession set groups
 * of keys in one edit, and checkSessionTimeout uses the timestamp from saveSession to call
 * clearSession after 24 hours. Leave balances are computed from the cached leave list and the
 * limits stored by syncLeaveConfig.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    /**
     * Every accessor reads this one file, and every write goes through apply(), which updates the
     * in-memory values at once and writes to disk in the background, so a read right after a set
     * sees the new value.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("itrust_workforce_prefs", Context.MODE_PRIVATE)

    /**
     * These strings are the stored key names; renaming one makes values saved under the old name
     * unreachable.
     */
    companion object {
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_REG_ID = "reg_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_IS_CLOCKED_IN = "is_clocked_in"
        private const val KEY_CLOCK_IN_DATE = "clock_in_date"
        private const val KEY_CLOCK_IN_TIME = "clock_in_time"
        private const val KEY_CLOCK_OUT_DATE = "clock_out_date"
        private const val KEY_CLOCK_OUT_TIME = "clock_out_time"
        private const val KEY_IS_ON_BREAK = "is_on_break"
        private const val KEY_BREAK_TIME = "break_time"
        private const val KEY_SAVED_PASSPHRASE = "saved_passphrase"
        private const val KEY_USER_APPROVAL_STATUS = "user_approval_status"
        private const val KEY_LOGIN_TIMESTAMP = "login_timestamp"
    }

    var isLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_LOGGED_IN, value).apply()

    var regId: String?
        get() = prefs.getString(KEY_REG_ID, null)
        set(value) = prefs.edit().putString(KEY_REG_ID, value).apply()

    var userName: String?
        get() = prefs.getString(KEY_USER_NAME, null)
        set(value) = prefs.edit().putString(KEY_USER_NAME, value).apply()

    var userEmail: String?
        get() = prefs.getString(KEY_USER_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_USER_EMAIL, value).apply()

    /**
     * getString is nullable in Kotlin, so the elvis repeats the default to give a non-null role;
     * an absent key reads as User.
     */
    var userRole: String
        get() = prefs.getString(KEY_USER_ROLE, "User") ?: "User"
        set(value) = prefs.edit().putString(KEY_USER_ROLE, value).apply()

    var isClockedIn: Boolean
        get() = prefs.getBoolean(KEY_IS_CLOCKED_IN, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_CLOCKED_IN, value).apply()

    var clockInDate: String?
        get() = prefs.getString(KEY_CLOCK_IN_DATE, null)
        set(value) = prefs.edit().putString(KEY_CLOCK_IN_DATE, value).apply()

    var clockInTime: String?
        get() = prefs.getString(KEY_CLOCK_IN_TIME, null)
        set(value) = prefs.edit().putString(KEY_CLOCK_IN_TIME, value).apply()

    var clockOutDate: String?
        get() = prefs.getString(KEY_CLOCK_OUT_DATE, null)
        set(value) = prefs.edit().putString(KEY_CLOCK_OUT_DATE, value).apply()

    var clockOutTime: String?
        get() = prefs.getString(KEY_CLOCK_OUT_TIME, null)
        set(value) = prefs.edit().putString(KEY_CLOCK_OUT_TIME, value).apply()

    // Break state properties
    var isOnBreak: Boolean
        get() = prefs.getBoolean(KEY_IS_ON_BREAK, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_ON_BREAK, value).apply()

    var breakTime: String?
        get() = prefs.getString(KEY_BREAK_TIME, null)
        set(value) = prefs.edit().putString(KEY_BREAK_TIME, value).apply()

    // Saved passphrase
    var savedPassphrase: String?
        get() = prefs.getString(KEY_SAVED_PASSPHRASE, null)
        set(value) = prefs.edit().putString(KEY_SAVED_PASSPHRASE, value).apply()

    // Approval status
    var userApprovalStatus: String
        get() = prefs.getString(KEY_USER_APPROVAL_STATUS, "PENDING") ?: "PENDING"
        set(value) = prefs.edit().putString(KEY_USER_APPROVAL_STATUS, value).apply()

    // Save login data
    fun saveSession(regId: String, name: String, email: String, role: String) {
        // All fields go into one editor so they are applied together; the timestamp written here
        // is what checkSessionTimeout measures against.
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_REG_ID, regId)
            .putString(KEY_USER_NAME, name)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_ROLE, role)
            .putLong(KEY_LOGIN_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }

    // Leave applications local cache
    private val KEY_LEAVE_APPLICATIONS = "leave_applications"

    /**
     * A missing key and text that fails to parse both yield an empty list.
     */
    fun getLeaveApplications(): List<String> {
        val str = prefs.getString(KEY_LEAVE_APPLICATIONS, null) ?: return emptyList()
        return try {
            val arr = org.json.JSONArray(str)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Appends without checking for duplicates; if the stored array could not be parsed, the
     * rewritten array holds only this new entry.
     */
    fun saveLeaveApplication(appJsonString: String) {
        val current = getLeaveApplications().toMutableList()
        current.add(appJsonString)
        val arr = org.json.JSONArray()
        current.forEach { arr.put(it) }
        prefs.edit().putString(KEY_LEAVE_APPLICATIONS, arr.toString()).apply()
    }

    private val KEY_MAX_CASUAL = "max_casual_leaves"
    private val KEY_MAX_MEDICAL = "max_medical_leaves"

    /**
     * Limits default to 10 casual and 7 medical days until syncLeaveConfig or a setter stores
     * others.
     */
    fun getMaxCasualLeaves(): Int = prefs.getInt(KEY_MAX_CASUAL, 10)
    fun setMaxCasualLeaves(value: Int) = prefs.edit().putInt(KEY_MAX_CASUAL, value).apply()

    fun getMaxMedicalLeaves(): Int = prefs.getInt(KEY_MAX_MEDICAL, 7)
    fun setMaxMedicalLeaves(value: Int) = prefs.edit().putInt(KEY_MAX_MEDICAL, value).apply()

    /**
     * Replaces the whole cached list with the server's objects, each serialized to a string, so
     * entries that exist only locally are dropped.
     */
    fun syncLeavesFromServer(serverLeaves: List<org.json.JSONObject>) {
        val arr = org.json.JSONArray()
        serverLeaves.forEach { arr.put(it.toString()) }
        prefs.edit().putString(KEY_LEAVE_APPLICATIONS, arr.toString()).apply()
    }

    fun syncLeaveConfig(maxCL: Int, maxML: Int) {
        prefs.edit()
            .putInt(KEY_MAX_CASUAL, maxCL)
            .putInt(KEY_MAX_MEDICAL, maxML)
            .apply()
    }

    /**
     * Every entry whose id field equals id gets the new status; entries that fail to parse are
     * written back unchanged, so the order and count of the list stay the same.
     */
    fun updateLeaveApplicationStatus(id: String, status: String) {
        val currentList = getLeaveApplications()
        val updated = currentList.map { appStr ->
            try {
                val obj = org.json.JSONObject(appStr)
                if (obj.optString("id") == id) {
                    obj.put("status", status)
                }
                obj.toString()
            } catch (e: Exception) {
                appStr
            }
        }
        val arr = org.json.JSONArray()
        updated.forEach { arr.put(it) }
        prefs.edit().putString(KEY_LEAVE_APPLICATIONS, arr.toString()).apply()
    }

    /**
     * Only APPROVED entries for targetRegId count; type must equal Casual Leave or Medical Leave
     * exactly, other types and unparsable entries are skipped, and a missing days field counts as
     * 1.
     */
    fun getLeaveBalances(targetRegId: String): Map<String, Int> {
        val apps = getLeaveApplications()
        var approvedCL = 0
        var approvedML = 0
        apps.forEach { appStr ->
            try {
                val obj = org.json.JSONObject(appStr)
                if (obj.optString("regId") == targetRegId && obj.optString("status") == "APPROVED") {
                    val days = obj.optInt("days", 1)
                    val type = obj.optString("type")
                    if (type == "Casual Leave") {
                        approvedCL += days
                    } else if (type == "Medical Leave") {
                        approvedML += days
                    }
                }
            } catch (e: Exception) {}
        }
        val maxCL = getMaxCasualLeaves()
        val maxML = getMaxMedicalLeaves()
        // Remaining days are the limit minus approved days, floored at zero; with maxCL 10 and
        // approved casual entries of 3 and 4 days, CL is 3, while 12 approved days gives 0 rather
        // than -2.
        return mapOf(
            "CL" to (maxCL - approvedCL).coerceAtLeast(0),
            "ML" to (maxML - approvedML).coerceAtLeast(0)
        )
    }

    // Clear session
    fun clearSession() {
        // Resets role and approval status to the same defaults the getters return, and zeroes the
        // login timestamp; the leave cache, pending sync events, leave limits, geofence, shift,
        // reminder and deactivation keys are left as they are.
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .putString(KEY_REG_ID, null)
            .putString(KEY_USER_NAME, null)
            .putString(KEY_USER_EMAIL, null)
            .putString(KEY_USER_ROLE, "User")
            .putString(KEY_USER_APPROVAL_STATUS, "PENDING")
            .putBoolean(KEY_IS_CLOCKED_IN, false)
            .putString(KEY_CLOCK_IN_DATE, null)
            .putString(KEY_CLOCK_IN_TIME, null)
            .putString(KEY_CLOCK_OUT_DATE, null)
            .putString(KEY_CLOCK_OUT_TIME, null)
            .putBoolean(KEY_IS_ON_BREAK, false)
            .putString(KEY_BREAK_TIME, null)
            .putString(KEY_SAVED_PASSPHRASE, null)
            .putLong(KEY_LOGIN_TIMESTAMP, 0L)
            .apply()
    }

    /**
     * Returns true only when this call has just ended the session.
     */
    fun checkSessionTimeout(): Boolean {
        if (!isLoggedIn) return false
        val loginTime = loginTimestamp
        // A logged-in session with no stored timestamp is stamped now and kept, starting a fresh
        // 24-hour window instead of logging out.
        if (loginTime == 0L) {
            loginTimestamp = System.currentTimeMillis()
            return false
        }
        val twentyFourHours = 24 * 60 * 60 * 1000L
        // twentyFourHours is 86,400,000 ms, so a login stamped at 1,000,000 expires once the clock
        // reaches 87,400,000, and clearSession then logs the user out.
        if (System.currentTimeMillis() - loginTime >= twentyFourHours) {
            clearSession()
            return true
        }
        return false
    }

    // Pending Sync cache
    private val KEY_PENDING_SYNC_EVENTS = "pending_sync_events"

    /**
     * Uses the same storage format and the same empty-list result on parse failure as the leave
     * list.
     */
    fun getPendingSyncEvents(): List<String> {
        val str = prefs.getString(KEY_PENDING_SYNC_EVENTS, null) ?: return emptyList()
        return try {
            val arr = org.json.JSONArray(str)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addPendingSyncEvent(eventJson: String) {
        val current = getPendingSyncEvents().toMutableList()
        // Exact string equality keeps the same event text from being queued twice; the same event
        // written with different field order or spacing would be stored again.
        if (!current.contains(eventJson)) {
            current.add(eventJson)
            val arr = org.json.JSONArray()
            current.forEach { arr.put(it) }
            prefs.edit().putString(KEY_PENDING_SYNC_EVENTS, arr.toString()).apply()
        }
    }

    /**
     * remove drops only the first matching string, and the list is rewritten even when nothing was
     * removed.
     */
    fun removePendingSyncEvent(eventJson: String) {
        val current = getPendingSyncEvents().toMutableList()
        current.remove(eventJson)
        val arr = org.json.JSONArray()
        current.forEach { arr.put(it) }
        prefs.edit().putString(KEY_PENDING_SYNC_EVENTS, arr.toString()).apply()
    }

    // Geofence Settings
    private val KEY_OFFICE_LAT = "office_latitude"
    private val KEY_OFFICE_LNG = "office_longitude"
    private val KEY_GEOFENCE_BYPASSED = "is_geofence_bypassed"

    /**
     * SharedPreferences has no double type, so coordinates are stored as strings; an absent or
     * unparsable value falls back to the literal default.
     */
    var officeLatitude: Double
        get() = prefs.getString(KEY_OFFICE_LAT, "28.6139")?.toDoubleOrNull() ?: 28.6139
        set(value) = prefs.edit().putString(KEY_OFFICE_LAT, value.toString()).apply()

    var officeLongitude: Double
        get() = prefs.getString(KEY_OFFICE_LNG, "77.2090")?.toDoubleOrNull() ?: 77.2090
        set(value) = prefs.edit().putString(KEY_OFFICE_LNG, value.toString()).apply()

    var isGeofenceBypassed: Boolean
        get() = prefs.getBoolean(KEY_GEOFENCE_BYPASSED, false)
        set(value) = prefs.edit().putBoolean(KEY_GEOFENCE_BYPASSED, value).apply()

    private val KEY_SHIFT_START = "shift_start_time"
    private val KEY_SHIFT_END = "shift_end_time"
    private val KEY_REMINDER_CLOCK_IN = "is_clock_in_reminder_enabled"
    private val KEY_REMINDER_CLOCK_OUT = "is_clock_out_reminder_enabled"
    private val KEY_SHIFT_TIMING_VISIBLE = "is_shift_timing_visible"

    /**
     * Zero means no recorded login time; saveSession stamps it and clearSession resets it to zero.
     */
    var loginTimestamp: Long
        get() = prefs.getLong(KEY_LOGIN_TIMESTAMP, 0L)
        set(value) = prefs.edit().putLong(KEY_LOGIN_TIMESTAMP, value).apply()

    /**
     * Shift times are stored as plain display strings with defaults; nothing here parses them.
     */
    var shiftStartTime: String
        get() = prefs.getString(KEY_SHIFT_START, "09:00 AM") ?: "09:00 AM"
        set(value) = prefs.edit().putString(KEY_SHIFT_START, value).apply()

    var shiftEndTime: String
        get() = prefs.getString(KEY_SHIFT_END, "06:00 PM") ?: "06:00 PM"
        set(value) = prefs.edit().putString(KEY_SHIFT_END, value).apply()

    /**
     * Both reminders default to enabled when they have never been set.
     */
    var isClockInReminderEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMINDER_CLOCK_IN, true)
        set(value) = prefs.edit().putBoolean(KEY_REMINDER_CLOCK_IN, value).apply()

    var isClockOutReminderEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMINDER_CLOCK_OUT, true)
        set(value) = prefs.edit().putBoolean(KEY_REMINDER_CLOCK_OUT, value).apply()

    var isShiftTimingVisible: Boolean
        get() = prefs.getBoolean(KEY_SHIFT_TIMING_VISIBLE, true)
        set(value) = prefs.edit().putBoolean(KEY_SHIFT_TIMING_VISIBLE, value).apply()

    // App Deactivation states
    private val KEY_IS_APP_DEACTIVATED = "is_app_deactivated"
    private val KEY_DEACTIVATION_MESSAGE = "deactivation_message"

    var isAppDeactivated: Boolean
        get() = prefs.getBoolean(KEY_IS_APP_DEACTIVATED, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_APP_DEACTIVATED, value).apply()

    /**
     * The getter's default and its elvis fallback are the same message, so an unset key and a null
     * value both show it.
     */
    var deactivationMessage: String
        get() = prefs.getString(KEY_DEACTIVATION_MESSAGE, "⚠️ This application has been set to INACTIVE by the administrator. Please contact support.") ?: "⚠️ This application has been set to INACTIVE by the administrator. Please contact support."
        set(value) = prefs.edit().putString(KEY_DEACTIVATION_MESSAGE, value).apply()
}
