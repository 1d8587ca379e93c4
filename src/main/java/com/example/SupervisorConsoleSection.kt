package com.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The supervisor clocks a chosen user in or out. */
@Composable
fun SupervisorConsoleSection() {
    val context = LocalContext.current
    val scope = rememberUiScope()
    val users = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selectedUser = remember { mutableStateOf<JSONObject?>(null) }
    val showPopupByRegId = remember { mutableStateOf<String?>(null) }
    val dutyStatus = remember { mutableStateOf("Regular Duty") }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isProcessing = remember { mutableStateOf(false) }

    UiEffect(Unit) { users.value = NetworkService.adminGetUsers() }

    val popupRegId = showPopupByRegId.value
    val candidateName = selectedUser.value?.optString("name") ?: ""
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The popup for the chosen user, above the list.
        if (popupRegId != null) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$candidateName ($popupRegId)", color = textPrimary, fontWeight = FontWeight.Bold)
                OutlinedTextField(dutyStatus.value, { dutyStatus.value = it }, label = { Text("Duty Status") }, singleLine = true)
                if (isProcessing.value) CircularProgressIndicator(color = corporateBlue)
                else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(colors = ButtonDefaults.buttonColors(containerColor = vividEmerald), onClick = {
                        isProcessing.value = true
                        successMessage.value = null
                        errorMessage.value = null
                        scope.launch {
                            SupervisorClockInCoroutine(context, popupRegId, candidateName, { successMessage.value = it },
                                dutyStatus.value, errorMessage, isProcessing).run()
                        }
                    }) { Text("Clock In") }
                    Button(colors = ButtonDefaults.buttonColors(containerColor = crimsonRed), onClick = {
                        isProcessing.value = true
                        successMessage.value = null
                        errorMessage.value = null
                        scope.launch {
                            SupervisorClockOutCoroutine(context, popupRegId, { successMessage.value = it }, candidateName,
                                dutyStatus.value, errorMessage, isProcessing).run()
                        }
                    }) { Text("Clock Out") }
                }
                successMessage.value?.let { Text(it, color = vividEmerald) }
                errorMessage.value?.let { Text(it, color = crimsonRed) }
                TextButton(onClick = { showPopupByRegId.value = null }) { Text("Close") }
            }
        }
        val list = users.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = list.size,
                key = ItemKeyFunction({ it: JSONObject -> it.optString("regId") }, list),
                contentType = ItemContentTypeFunction(SupervisorConsoleInlinedItemsDefault, list)
            ) { i ->
                val user = list[i]
                val uId = user.optString("regId")
                Card(Modifier.fillMaxWidth().clickable {
                    successMessage.value = null
                    errorMessage.value = null
                    SupervisorConsoleUserSelect(user, uId, selectedUser, showPopupByRegId)()
                }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(user.optString("name"), color = textPrimary, fontWeight = FontWeight.Bold)
                        Text("$uId · ${user.optString("role")}", color = textSecondary, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
