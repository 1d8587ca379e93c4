/*
 * Sends the edited profile fields to the server. On success it rebuilds the display name from the
 * returned profile and resets the edit map to the server's values. Result and error messages are
 * cleared first and written back at the end, and the saving flag is cleared in finally whatever
 * happens.
 */
package com.example

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveProfile(
    regId: String,
    session: SessionManager,
    isProfileSaving: MutableState<Boolean>,
    profileSaveSuccess: MutableState<String?>,
    profileSaveError: MutableState<String?>,
    editedFieldsState: MutableState<Map<String, String>>,
    isProfileEditing: MutableState<Boolean>,
    currentUserNameState: MutableState<String>,
    profileData: MutableState<JSONObject?>
) {
    isProfileSaving.value = true
    profileSaveSuccess.value = null
    profileSaveError.value = null
    try {
        val updates = JSONObject()
        for ((k, v) in editedFieldsState.value) {
            updates.put(k, v)
        }
        // Every entry in the edit map is sent, not only the changed ones.
        val res = NetworkService.updateProfile(regId, updates)
        if (res != null && res.optBoolean("success", false)) {
            profileSaveSuccess.value = "Your profile changes have been synchronized successfully!"
            isProfileEditing.value = false

            val freshProf = res.optJSONObject("profile")
            if (freshProf != null) {
                var fName = optStringCaseInsensitive(freshProf, "First Name", "")
                // A lowercase key with no space is the fallback when the spaced key is empty or
                // missing.
                if (fName.isEmpty()) fName = optStringCaseInsensitive(freshProf, "firstname", "")
                fName = fName.trim()

                var lName = optStringCaseInsensitive(freshProf, "Last Name", "")
                if (lName.isEmpty()) lName = optStringCaseInsensitive(freshProf, "lastname", "")
                lName = lName.trim()

                // Empty parts are dropped, so first "X" and last "" give "X" with no trailing
                // space.
                val combinedName = listOf(fName, lName).filter { it.isNotEmpty() }.joinToString(" ")
                // An empty name keeps the old session and display name.
                if (combinedName.isNotEmpty()) {
                    session.userName = combinedName
                    currentUserNameState.value = combinedName
                }
                profileData.value = freshProf
                val defaultEdits = mutableMapOf<String, String>()
                val keys = freshProf.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // optString turns non-string values into text, so every field becomes an
                    // editable string.
                    defaultEdits[k] = freshProf.optString(k, "").trim()
                }
                editedFieldsState.value = defaultEdits
            }
        } else {
            // optString returns "" for a missing message, so the fallback text only appears when
            // res is null.
            profileSaveError.value = res?.optString("message") ?: "Could not update profile on the server."
        }
    } catch (e: Exception) {
        profileSaveError.value = "Error: ${e.message}"
    } finally {
        isProfileSaving.value = false
    }
}
