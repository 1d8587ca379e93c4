/*
 * Renders the body of one dashboard card from five plain strings: a header row with the subject
 * and a coloured status badge, then the description, the submission date and, when a note is
 * present, a remarks panel. The status only picks a colour, and the note only decides whether the
 * last panel appears.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DashboardCardContent(
    cDesc: String,
    cDate: String,
    note: String,
    cSubject: String,
    cStatus: String
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the subject to the left edge and the badge to the right edge of the
        // full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(cSubject, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The status must match one of these three uppercase strings exactly, spaces included;
            // any other value, such as "Pending" or an empty string, falls back to the secondary
            // text colour but is still printed in the badge.
            val statusColor = when (cStatus) {
                "PENDING" -> amberWarning
                "RESOLVED" -> vividEmerald
                "IN PROGRESS" -> corporateBlue
                else -> textSecondary
            }
            // The badge background uses the status colour at 15% opacity and its text uses the
            // same colour at full strength, so each status shows as a tinted pill in its own hue.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(statusColor.copy(alpha = 0.15f))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
                Text(cStatus, color = statusColor, fontSize = 9.sp, fontWeight = FontWeight.Black)
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(cDesc, color = textSecondary, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // The date is inserted after the label exactly as passed, with no parsing or formatting.
        Text("Submitted: $cDate", color = textTertiary, fontSize = 9.sp)

        // Remarks are shown only when a real note is present
        if (note.isNotEmpty() && note != "null" && note != "\u2014") {
            // A note equal to any of the three excluded values skips the whole block, spacer
            // included, so the card ends at the date line with no extra gap.
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(navyPrimary)
                    .padding(10.dp)
            ) {
                Column {
                    Text(
                        "Support Response / Admin Remarks:",
                        color = corporateBlue,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // A note made only of spaces passes the check above and shows a panel that
                    // looks empty.
                    Text(note, color = textPrimary, fontSize = 11.sp)
                }
            }
        }
    }
}
