/*
 * Sends a clock-in with the current date and time through NetworkService. When the response
 * carries a true success flag, it marks the user as clocked in, both in the Compose states and in
 * SessionManager, so the screen and the stored session agree. Every path, including a thrown
 * exception, clears isCompletingClocking and writes a dashboardMessage.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clockInRequest(
    context: Context,
    regId: String,
    loc: String,
    session: SessionManager,
    currentUserNameState: MutableState<String>,
    isCompletingClocking: MutableState<Boolean>,
    isClockedInState: MutableState<Boolean>,
    isClockedOutTodayState: MutableState<Boolean>,
    currentClockInTimeState: MutableState<String>,
    dashboardMessage: MutableState<String?>
) {
    try {
        // The date and the time both come from the Kolkata-zoned helper.
        val dStr = getKolkataFormattedDate("yyyy-MM-dd")
        val tStr = getKolkataFormattedDate("hh:mm:ss a")
        val userName = currentUserNameState.value
        val res = NetworkService.clockIn(context, regId, userName, loc, dStr, tStr)
        // The busy flag is cleared before the result is checked, so it drops whether the call
        // succeeded or not.
        isCompletingClocking.value = false
        if (res != null && res.optBoolean("success", false)) {
            isClockedInState.value = true
            isClockedOutTodayState.value = false
            currentClockInTimeState.value = tStr
            session.isClockedIn = true
            session.clockInTime = tStr
            session.clockInDate = dStr
            dashboardMessage.value = res.optString("message", "✓ Clocked In successfully!")
        } else {
            // A null response sets the message to null, because the safe call yields null rather
            // than the fallback text.
            dashboardMessage.value = res?.optString("message", "Failing response")
        }
    } catch (e: Exception) {
        isCompletingClocking.value = false
        dashboardMessage.value = "Failed: ${e.localizedMessage}"
    }
}
