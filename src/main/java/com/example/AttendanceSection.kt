package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Attendance logs: the user's own ([regId]), or everyone's with their names when [regId] is null (admin). */
@Composable
fun AttendanceSection(regId: String?) {
    val logs = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    UiEffect(regId) {
        logs.value = if (regId != null) NetworkService.getAttendance(regId) else NetworkService.adminGetAttendance()
    }
    val list = logs.value
    if (list.isEmpty()) Text("No attendance records yet.", color = textSecondary)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            count = list.size,
            key = ItemKeyFunction({ it: JSONObject -> "${it.optString("regId")}|${it.optString("date")}|${it.optString("checkIn")}" }, list),
            contentType = ItemContentTypeFunction(NullItemFunction, list)
        ) { i ->
            val log = list[i]
            Card(Modifier.fillMaxWidth()) {
                if (regId == null) Text(log.optString("name"), Modifier.padding(start = 14.dp, top = 10.dp), color = corporateBlue, fontWeight = FontWeight.Bold)
                AttendanceCardContent(
                    log.optString("date"), log.optString("checkIn"), log.optString("checkOut").ifEmpty { "—" },
                    log.optString("checkInLocation"), log.optString("checkOutLocation")
                )
            }
        }
    }
}
