/*
 * Submits a support ticket. It reads an optional attachment from a content Uri, compresses it with
 * processAndCompressFile, rejects it if it is over 2.5 MB, Base64-encodes it, and sends it with
 * the trimmed subject and description through NetworkService.raiseGrievance. On success it clears
 * the form, closes the add-ticket state and bumps the refresh trigger; on any other outcome it
 * writes raiseTicketError. Both paths clear isRaisingProgress; this function never sets it.
 */
package com.example

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState

suspend fun raiseSupportTicket(
    regId: String,
    supportSubject: MutableState<String>,
    supportDescription: MutableState<String>,
    attachmentUri: MutableState<Uri?>,
    context: Context,
    currentUserNameState: MutableState<String>,
    isRaisingProgress: MutableState<Boolean>,
    isAddingTicketState: MutableState<Boolean>,
    ticketsRefreshTrigger: MutableState<Int>,
    raiseTicketError: MutableState<String?>
) {
    try {
        val finalSubject = supportSubject.value.trim()
        val finalDesc = supportDescription.value.trim()

        var b64: String? = null
        var fileName: String? = null
        var mimeType: String? = null

        val uri = attachmentUri.value
        if (uri != null) {
            val inputStream = context.contentResolver.openInputStream(uri)
            // If the resolver returns no stream, the attachment is skipped and b64, fileName and
            // mimeType stay null.
            val bytes = inputStream?.readBytes()
            inputStream?.close()
            if (bytes != null) {
                val (compressedBytes, mime) = processAndCompressFile(context, uri, bytes)
                mimeType = mime
                // Size in MB, truncated to two decimals
                val sizeMB = compressedBytes.size * 100L / 1048576 / 100.0f
                if (sizeMB > 2.5f) {
                    // The catch block looks for "Limit is" so that this message is shown without
                    // the "Error: " prefix.
                    throw IllegalArgumentException("Attachment too large (${sizeMB}MB). Limit is 2.5MB.")
                }
                b64 = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)
                // The name has no extension; the type travels separately as mimeType.
                fileName = "GRV_${regId}_${System.currentTimeMillis()}"
            }
        }

        val result = NetworkService.raiseGrievance(
            regId,
            currentUserNameState.value,
            finalSubject,
            finalDesc,
            b64,
            fileName,
            mimeType
        )
        isRaisingProgress.value = false

        if (result != null && result.optBoolean("success", false)) {
            supportSubject.value = ""
            supportDescription.value = ""
            attachmentUri.value = null
            isAddingTicketState.value = false
            ticketsRefreshTrigger.value++
        } else {
            // "Failing response" covers both a null result and a response with no message.
            raiseTicketError.value = result?.optString("message", "Failing response") ?: "Failing response"
        }
    } catch (e: Exception) {
        isRaisingProgress.value = false
        val finalErr = e.localizedMessage ?: "Unknown error"
        raiseTicketError.value = if (finalErr.contains("Limit is")) finalErr else "Error: $finalErr"
    }
}
