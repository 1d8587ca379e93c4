package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The signed-in user's home: name and role, Logout, and the sections their role offers. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(session: SessionManager, onLogout: () -> Unit) {
    val regId = session.regId ?: ""
    val role = session.userRole
    val currentUserNameState = remember { mutableStateOf(session.userName ?: "") }
    val sections = listOf("Dashboard", "Attendance", "Documents", "Tickets", "Notices", "Leaves", "Profile") +
        (if (role == "Admin") listOf("Users", "All Attendance", "Manage Tickets", "Manage Leaves", "Bulletins", "Schema") else emptyList()) +
        (if (role.contains("Supervisor", ignoreCase = true)) listOf("Supervisor Console") else emptyList())
    val section = remember { mutableStateOf("Dashboard") }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(currentUserNameState.value, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("$role · $regId", color = textSecondary, fontSize = 12.sp)
            }
            Button(onClick = onLogout, colors = ButtonDefaults.buttonColors(containerColor = crimsonRed)) { Text("Logout") }
        }
        FlowRow {
            sections.forEach { name ->
                TextButton(onClick = { section.value = name }) {
                    Text(name, color = if (section.value == name) corporateBlue else textSecondary, fontSize = 12.sp)
                }
            }
        }
        Box(Modifier.weight(1f)) {
            when (section.value) {
                "Dashboard" -> DashboardSection(regId, session, currentUserNameState)
                "Attendance" -> AttendanceSection(regId)
                "All Attendance" -> AttendanceSection(null)
                "Documents" -> DocumentsSection(regId, currentUserNameState)
                "Tickets" -> TicketsSection(regId, currentUserNameState)
                "Notices" -> NoticesSection(regId)
                "Profile" -> ProfileSection(regId, session, currentUserNameState)
                "Leaves" -> LeavesSection(regId, session, currentUserNameState)
                "Manage Leaves" -> ManageLeavesSection(session)
                "Users" -> UsersSection()
                "Manage Tickets" -> ManageTicketsSection(regId)
                "Bulletins" -> BulletinsSection()
                "Schema" -> SchemaSection()
                "Supervisor Console" -> SupervisorConsoleSection()
            }
        }
    }
}
