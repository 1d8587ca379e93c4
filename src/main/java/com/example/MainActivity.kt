package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionManager(this).checkSessionTimeout()
        NetworkService.triggerBackgroundSync(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = corporateBlue, onPrimary = textPrimary, background = navyPrimary)) {
                Surface(Modifier.fillMaxSize(), color = navyPrimary) { WorkforceApp() }
            }
        }
    }
}

/** Picks the screen from state: the update/deactivated block, else login without a session, else home. */
@Composable
fun WorkforceApp() {
    val context = LocalContext.current
    val scope = rememberUiScope()
    val session = remember { SessionManager(context) }
    val isLoggedIn = remember { mutableStateOf(session.isLoggedIn) }
    val isUpdateRequired = remember { mutableStateOf(session.isAppDeactivated) }
    val updateMessage = remember { mutableStateOf(session.deactivationMessage) }
    val latestVersionName = remember { mutableStateOf("") }
    val isRefreshingVersion = remember { mutableStateOf(false) }
    val isDeactivated by NetworkService.isDeactivatedState.collectAsState(Dispatchers.Main)
    val deactivationMessage by NetworkService.deactivationMessageState.collectAsState(Dispatchers.Main)

    UiEffect(Unit) {
        checkAppVersionOnStart(context, session, isUpdateRequired, updateMessage, latestVersionName)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                NetworkService.triggerBackgroundSync(context)
                if (session.checkSessionTimeout()) isLoggedIn.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    when {
        isUpdateRequired.value || isDeactivated == true -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Update Required", color = amberWarning, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(if (isDeactivated == true && deactivationMessage.isNotEmpty()) deactivationMessage else updateMessage.value, color = textPrimary)
            if (latestVersionName.value.isNotEmpty()) Text("Latest version: ${latestVersionName.value}", color = textSecondary)
            if (isRefreshingVersion.value) CircularProgressIndicator(color = corporateBlue)
            else Button(onClick = {
                isRefreshingVersion.value = true
                scope.launch {
                    refreshAppVersion(context, session, isUpdateRequired, updateMessage, latestVersionName, isRefreshingVersion)
                }
            }) { Text("Refresh") }
        }
        !isLoggedIn.value -> LoginScreen(onLoginSuccess = { _, _, _, _ -> isLoggedIn.value = true })
        else -> HomeScreen(session, onLogout = {
            session.clearSession()
            NetworkService.clearCache()
            isLoggedIn.value = false
        })
    }
}
