package com.example

import androidx.compose.ui.graphics.Color

// The app's colours: light text on a dark navy surface, with one colour per status.
val navyPrimary = Color(0xFF0F172A)
val textPrimary = Color(0xFFF1F5F9)
val textSecondary = Color(0xFF94A3B8)
val textTertiary = Color(0xFF64748B)
val corporateBlue = Color(0xFF3B82F6)
val vividEmerald = Color(0xFF10B981)
val amberWarning = Color(0xFFF59E0B)
val crimsonRed = Color(0xFFEF4444)
