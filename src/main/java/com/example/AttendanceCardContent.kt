/*
 * Renders one attendance record as a card body: a header row with the date and, when a clock-out
 * value is present, a "Completed" badge, then a row pairing the clock-in and clock-out times with
 * their GPS locations. Every value is shown as the string given, and the check on checkOut only
 * decides whether the badge appears.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
internal fun ColumnScope.AttendanceCardContent(date: String, checkIn: String, checkOut: String, checkInLoc: String, checkOutLoc: String) {
    Column(Modifier.padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(date, color = textPrimary, fontWeight = FontWeight.Black, fontSize = 14.sp)
            // A dash or empty clock-out means the shift is still open
            if (checkOut != "—" && checkOut.isNotEmpty() && checkOut != "-") {
                // Clipping comes before the background so the tint fills only the rounded 8dp
                // shape, and the padding after the background places the text inside the tinted
                // area.
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(vividEmerald.copy(alpha=0.15f)).padding(horizontal=8.dp,vertical=4.dp)) {
                    Text("Completed", color = vividEmerald, fontSize=10.sp, fontWeight=FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Top alignment keeps both columns starting level even when one location string wraps and
        // makes its column taller.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column {
                Text("Clock-In", color = textSecondary, fontSize=10.sp)
                Text(checkIn, color = textPrimary, fontSize=12.sp, fontWeight=FontWeight.Bold)
                // The location is inserted as given, so an empty string shows just "GPS: ".
                Text("GPS: $checkInLoc", color = textTertiary, fontSize=9.sp)
            }
            // End alignment right-aligns the clock-out texts, mirroring the left-aligned clock-in
            // column.
            Column(horizontalAlignment = Alignment.End) {
                Text("Clock-Out", color = textSecondary, fontSize=10.sp)
                // A placeholder dash is still displayed here while the badge above stays hidden.
                Text(checkOut, color = textPrimary, fontSize=12.sp, fontWeight=FontWeight.Bold)
                Text("GPS: $checkOutLoc", color = textTertiary, fontSize=9.sp)
            }
        }
    }
}
