package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The screens' coroutines run on the main thread. The suspend helpers write Compose state after their network calls
 * (which switch to Dispatchers.IO), and that state must be written on the thread that composes, whatever dispatcher
 * the composition's own effects have.
 */

@Composable
fun rememberUiScope(): CoroutineScope = rememberCoroutineScope { Dispatchers.Main }

@Composable
fun UiEffect(key: Any?, block: suspend CoroutineScope.() -> Unit) = LaunchedEffect(key) { withContext(Dispatchers.Main, block) }
