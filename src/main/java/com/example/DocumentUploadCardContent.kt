/*
 * Renders one registry document's card row, with its title and upload status on the left and
 * either a progress spinner or the open and upload actions on the right. Every flag, URL and
 * launcher comes in through the constructor, and the composable only reads them. The one exception
 * is the upload button, which writes the document id into the shared activeTargetDocId and then
 * starts the PDF picker. Setting the id first lets the picker's result, which carries only a Uri,
 * be matched to this document.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card content for a single registry document: title, upload status tag and the
 * open / upload actions.
 */
internal class DocumentUploadCardContent(
    private val isUploadingThis: Boolean,
    private val schema: RegistryDocument,
    private val isUploaded: Boolean,
    private val remoteUrl: String?,
    private val context: Context,
    private val registryFilePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val activeTargetDocId: MutableState<String?>
) {
    /**
     * What is drawn depends only on the constructor values. activeTargetDocId is written here but
     * never read, so changing it does not redraw this row.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weights 1.2f and 0.8f split the row's width 60/40 between this text column and
            // the actions, since 1.2 / (1.2 + 0.8) = 0.6.
            Column(modifier = Modifier.weight(1.2f)) {
                Text(
                    text = schema.title,
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Upload status tag
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isUploaded) vividEmerald.copy(alpha = 0.12f) else crimsonRed.copy(alpha = 0.08f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // Both the label and its color are keyed on isUploaded, matching the tinted
                    // background chosen above.
                    Text(
                        text = if (isUploaded) "Secured on Drive" else "Pending Upload",
                        color = if (isUploaded) vividEmerald else crimsonRed,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // Actions
            if (isUploadingThis) {
                // isUploadingThis is checked before isUploaded. While it is true, neither Open nor
                // Replace is shown, so no second pick can start from this row.
                Box(modifier = Modifier.weight(0.8f), contentAlignment = Alignment.CenterEnd) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = corporateBlue)
                }
            } else {
                // The button stores schema.id in activeTargetDocId before launching the picker
                // with the application/pdf MIME type. That order is needed because the launcher's
                // result is only a Uri?, and the stored id is what ties the result back to this
                // document.
                Row(
                    modifier = Modifier.weight(0.8f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Open Link
                    if (isUploaded && remoteUrl != null) {
                        // Open appears only when the document is uploaded and a URL exists. An
                        // uploaded document with a null remoteUrl shows just the Replace button.
                        IconButton(onClick = {
                            try {
                                // An ACTION_VIEW intent lets the system pick an app for the URL.
                                // FLAG_ACTIVITY_NEW_TASK allows startActivity to run from a
                                // context that is not an Activity.
                                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                                    data = Uri.parse(remoteUrl)
                                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                // Any exception, such as no app being able to handle the URL, is
                                // swallowed, so the tap silently does nothing instead of crashing.
                                context.startActivity(intent)
                            } catch (_: Exception) {}
                        }) { Text("Open", color = corporateBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }

                    // Action Button
                    Button(
                        onClick = {
                            activeTargetDocId.value = schema.id
                            registryFilePickerLauncher.launch("application/pdf")
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = if (isUploaded) Color(0xFF334155) else corporateBlue),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        // An uploaded document shows Replace on the slate container color.
                        // Otherwise the button shows Upload PDF on corporateBlue.
                        Text(
                            text = if (isUploaded) "Replace" else "Upload PDF",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
    }
}
