package com.example

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Selects the user and opens the popup for their registration id. */
internal class SupervisorConsoleUserSelect(
            private val user: org.json.JSONObject,
            private val uId: String,
            private val selectedUser: androidx.compose.runtime.MutableState<org.json.JSONObject?>,
            private val showPopupByRegId: androidx.compose.runtime.MutableState<String?>
        ) : Function0<Unit> {
            override fun invoke() {
                selectedUser.value = user
                showPopupByRegId.value = uId
            }
        }
