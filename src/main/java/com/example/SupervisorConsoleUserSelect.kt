package com.example

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Selects the user and opens the popup for their registration id. */
internal class SupervisorConsoleUserSelect(
            private val user: JSONObject,
            private val uId: String,
            private val selectedUser: MutableState<JSONObject?>,
            private val showPopupByRegId: MutableState<String?>
        ) : Function0<Unit> {
            override fun invoke() {
                selectedUser.value = user
                showPopupByRegId.value = uId
            }
        }
