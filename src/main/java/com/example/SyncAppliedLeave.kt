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
) {
    // Failures are only logged, never rethrown, so callers get no error signal.
    try {
        NetworkService.applyLeave(
            lId,
            regId,
            currentUserNameState.value,
            leaveTypeSelected.value,
            savedStartDate,
            savedEndDate,
            savedReason,
            computedDays,
            getKolkataFormattedDate("yyyy-MM-dd HH:mm")
        )
    } catch (e: Exception) {
        Log.e("Screens", "Failed to sync applied leave: ${e.localizedMessage}")
    }
}
