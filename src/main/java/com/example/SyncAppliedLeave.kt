/*
 * Sends an applied leave to the server and reports whether the server confirmed it.
 */
package com.example

import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun syncAppliedLeave(
    lId: String,
    regId: String,
    savedStartDate: String,
    savedEndDate: String,
    savedReason: String,
    computedDays: Int,
    currentUserNameState: MutableState<String>,
    leaveTypeSelected: MutableState<String>
): Boolean {
    // Failures are logged and answered false, so the caller can say the leave was not sent.
    try {
        // A null response gives null == true, which is false. The request also carries a
        // submission time formatted in the Kolkata zone.
        return NetworkService.applyLeave(
            lId,
            regId,
            currentUserNameState.value,
            leaveTypeSelected.value,
            savedStartDate,
            savedEndDate,
            savedReason,
            computedDays,
            getKolkataFormattedDate("yyyy-MM-dd HH:mm")
        )?.optBoolean("success", false) == true
    } catch (e: Exception) {
        Log.e("Screens", "Failed to sync applied leave: ${e.localizedMessage}")
        return false
    }
}
