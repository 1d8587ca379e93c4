/*
 * Clocks a worker in on a supervisor's behalf. It stamps the current date and time from
 * getKolkataFormattedDate and tags the location with the device maker and model. It then sends
 * everything through NetworkService.clockIn and passes either a success message to the callback or
 * an error string to shared state. isProcessing is cleared in finally, whatever the outcome.
 */
package com.example

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState

internal class SupervisorClockInCoroutine(
            private val context: Context,
            private val regId: String,
            private val candidateName: String,
            private val onClockingSuccess: (String) -> Unit,
            private val dutyStatus: String,
            private val errorMessage: MutableState<String?>,
            private val isProcessing: MutableState<Boolean>
        ) {
            suspend fun run() {
                try {
                    val todayKolkata = getKolkataFormattedDate("yyyy-MM-dd")
                    // 12-hour time with an AM/PM marker, for example 02:05:09 PM.
                    val timeKolkata = getKolkataFormattedDate("hh:mm:ss a")
                    val deviceModelStr = Build.MANUFACTURER + " " + Build.MODEL
                    val location = "Supervisor Registered ($deviceModelStr)"
                    val res = NetworkService.clockIn(
                        context, regId, candidateName, location, todayKolkata, timeKolkata
                    )
                    // Defaults to true, so a non-null response without a success field counts as
                    // success, and only a null response or an explicit false fails.
                    if (res != null && res.optBoolean("success", true)) {
                        val msg = "✓ Successfully clocked in $candidateName for $dutyStatus."
                        onClockingSuccess(msg)
                    } else {
                        errorMessage.value = "Clock-in failed on server: ${res?.optString("message")}"
                    }
                } catch (e: Exception) {
                    errorMessage.value = e.localizedMessage
                } finally {
                    // Runs on success, failure and exception alike, so the processing flag is
                    // always reset.
                    isProcessing.value = false
                }
            }
        }
