/*
 * Drains the pending sync events stored by SessionManager, posting them one at a time in queue
 * order and removing each only after the server reports success. The first failure ends the pass
 * after a 5-second pause, leaving that event and the rest queued. On every exit path,
 * NetworkService.isSyncingInProgress is cleared.
 */
package com.example

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun triggerBackgroundSync(context: Context) {
        try {
            val sessionManager = SessionManager(context)
            var queue = sessionManager.getPendingSyncEvents()
            Log.d("NetworkService", "Background sync triggered. Found ${queue.size} pending items.")
            
            while (queue.isNotEmpty()) {
                val eventStr = queue.first()
                val event = JSONObject(eventStr)
                
                Log.d("NetworkService", "Attempting background sync of event: $eventStr")
                val result = NetworkService.post(event)
                if (result?.optBoolean("success", false) == true) {
                    Log.d("NetworkService", "Background sync succeeded for event. Removing from queue.")
                    sessionManager.removePendingSyncEvent(eventStr)
                    // Reloading from SessionManager after each removal keeps the loop in step with
                    // the stored queue, so the next first() is the following event.
                    queue = sessionManager.getPendingSyncEvents()
                } else {
                    Log.w("NetworkService", "Background sync failed. Server response: ${result}. Will retry later.")
                    delay(5000) // Back off before ending this sync pass
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("NetworkService", "Exception in background sync loop", e)
        } finally {
            NetworkService.isSyncingInProgress = false
        }
}
