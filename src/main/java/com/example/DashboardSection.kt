package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Clock in/out, approval status and the geofence card. */
@Composable
fun DashboardSection(regId: String, session: SessionManager, currentUserNameState: MutableState<String>) {
    val context = LocalContext.current
    val scope = rememberUiScope()
    val isClockedInState = remember { mutableStateOf(session.isClockedIn) }
    val isClockedOutTodayState = remember { mutableStateOf(session.clockOutDate == getKolkataFormattedDate("yyyy-MM-dd")) }
    val currentClockInTimeState = remember { mutableStateOf(session.clockInTime ?: "") }
    val currentClockOutTimeState = remember { mutableStateOf(session.clockOutTime ?: "") }
    val isOnBreakState = remember { mutableStateOf(session.isOnBreak) }
    val isCompletingClocking = remember { mutableStateOf(false) }
    val dashboardMessage = remember { mutableStateOf<String?>(null) }
    val approvalStatus = remember { mutableStateOf(session.userApprovalStatus) }

    val officeLatState = remember { mutableStateOf(session.officeLatitude) }
    val officeLonState = remember { mutableStateOf(session.officeLongitude) }
    val officeLatInput = remember { mutableStateOf(session.officeLatitude.toString()) }
    val officeLonInput = remember { mutableStateOf(session.officeLongitude.toString()) }
    val shiftStartTimeState = remember { mutableStateOf(session.shiftStartTime) }
    val shiftEndTimeState = remember { mutableStateOf(session.shiftEndTime) }
    val shiftStartInput = remember { mutableStateOf(session.shiftStartTime) }
    val shiftEndInput = remember { mutableStateOf(session.shiftEndTime) }
    val isFetchingLocation = remember { mutableStateOf(false) }
    val userLatitude = remember { mutableStateOf(0.0) }
    val userLongitude = remember { mutableStateOf(0.0) }
    val distanceFromOffice = remember { mutableStateOf(0f) }

    UiEffect(regId) {
        approvalStatus.value = NetworkService.getApprovalStatus(regId)
        session.userApprovalStatus = approvalStatus.value
    }
    UiEffect(regId) {
        syncGeofenceSettings(
            regId, session, officeLatState, officeLatInput, officeLonState, officeLonInput, shiftStartTimeState,
            shiftStartInput, shiftEndTimeState, shiftEndInput, context, isFetchingLocation, userLatitude, userLongitude,
            distanceFromOffice
        )
    }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Approval: ${approvalStatus.value}", color = if (approvalStatus.value == "APPROVED") vividEmerald else amberWarning, fontWeight = FontWeight.Bold)
        Text(
            when {
                isClockedInState.value -> "On duty since ${currentClockInTimeState.value}"
                isClockedOutTodayState.value -> "Shift completed at ${currentClockOutTimeState.value}"
                else -> "Not clocked in"
            }, color = textSecondary
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                enabled = !isCompletingClocking.value && !isClockedInState.value && !isClockedOutTodayState.value,
                colors = ButtonDefaults.buttonColors(containerColor = vividEmerald),
                onClick = {
                    isCompletingClocking.value = true
                    LocationHelper(context).getCurrentLocation { loc ->
                        scope.launch {
                            clockInRequest(context, regId, loc, session, currentUserNameState, isCompletingClocking,
                                isClockedInState, isClockedOutTodayState, currentClockInTimeState, dashboardMessage)
                        }
                    }
                }
            ) { Text("Clock In") }
            Button(
                enabled = !isCompletingClocking.value && isClockedInState.value,
                colors = ButtonDefaults.buttonColors(containerColor = crimsonRed),
                onClick = {
                    isCompletingClocking.value = true
                    LocationHelper(context).getCurrentLocation { loc ->
                        scope.launch {
                            clockOutRequest(context, regId, loc, session, isCompletingClocking, isClockedInState,
                                isClockedOutTodayState, isOnBreakState, currentClockOutTimeState, dashboardMessage)
                        }
                    }
                }
            ) { Text("Clock Out") }
        }
        dashboardMessage.value?.let { Text(it, color = textPrimary) }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Geofence", color = textPrimary, fontWeight = FontWeight.Bold)
                Text("Office: ${officeLatState.value}, ${officeLonState.value}", color = textSecondary, fontSize = 12.sp)
                Text("Shift: ${shiftStartTimeState.value} – ${shiftEndTimeState.value}", color = textSecondary, fontSize = 12.sp)
                if (isFetchingLocation.value) Text("Locating…", color = textTertiary, fontSize = 12.sp)
                else {
                    Text("You: ${userLatitude.value}, ${userLongitude.value}", color = textSecondary, fontSize = 12.sp)
                    Text("Distance to office: ${distanceFromOffice.value.toInt()} m", color = textSecondary, fontSize = 12.sp)
                }
                Button(onClick = {
                    refreshUserLocation(context, isFetchingLocation, userLatitude, userLongitude, officeLatState, officeLonState, distanceFromOffice)
                }) { Text("Refresh Location") }
            }
        }
    }
}
