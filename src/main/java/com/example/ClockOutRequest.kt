/*
 * Clocks the user out in the same way as clock-in. On a success flag it clears the clocked-in and
 * on-break states, records the clock-out date and time, and drops any stored break time in
 * SessionManager. Every path, including an exception, clears isCompletingClocking and writes a
 * dashboardMessage.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clockOutRequest(
    context: Context,
    regId: String,
    loc: String,
    session: SessionManager,
    isCompletingClocking: MutableState<Boolean>,
    isClockedInState: MutableState<Boolean>,
    isClockedOutTodayState: MutableState<Boolean>,
    isOnBreakState: MutableState<Boolean>,
    currentClockOutTimeState: MutableState<String>,
    dashboardMessage: MutableState<String?>
) {
    try {
        val dStr = getKolkataFormattedDate("yyyy-MM-dd")
        val tStr = getKolkataFormattedDate("hh:mm:ss a")
        val res = NetworkService.clockOut(context, regId, loc, dStr, tStr)
        isCompletingClocking.value = false
        if (res != null && res.optBoolean("success", false)) {
            isClockedInState.value = false
            isClockedOutTodayState.value = true
            // Clocking out also ends any break, both in this UI state and in the session fields
            // set below.
            isOnBreakState.value = false
            session.isClockedIn = false
            session.clockOutDate = dStr
            session.clockOutTime = tStr
            currentClockOutTimeState.value = tStr
            session.isOnBreak = false
            session.breakTime = null
            dashboardMessage.value = res.optString("message", "✓ Clocked Out successfully!")
        } else {
            // A null response sets the message to null, while a non-success response shows its own
            // message or the fallback text.
            dashboardMessage.value = res?.optString("message", "Failing API response")
        }
    } catch (e: Exception) {
        isCompletingClocking.value = false
        dashboardMessage.value = "Failed: ${e.localizedMessage}"
    }
}
