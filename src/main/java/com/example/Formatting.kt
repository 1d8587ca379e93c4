package com.example

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** The value under [key], matched without regard to case, or [default] when no such key holds a value. */
fun optStringCaseInsensitive(json: JSONObject, key: String, default: String): String {
    val match = json.keys().asSequence().firstOrNull { it.equals(key, ignoreCase = true) } ?: return default
    return if (json.isNull(match)) default else json.optString(match, default)
}

/** Now, in Asia/Kolkata, in the given pattern. */
fun getKolkataFormattedDate(pattern: String): String =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date())

/**
 * A shift time as the server may send it ("9:00", "18:30", "09:00 AM", or a date-time holding the time) as
 * "hh:mm a"; [default] when no time can be read from it.
 */
fun formatShiftTiming(text: String, default: String): String {
    val m = Regex("""(\d{1,2}):(\d{2})(?::\d{2}(?:\.\d+)?)?\s*([AaPp][Mm])?""").find(text) ?: return default
    var hour = m.groupValues[1].toInt()
    val minute = m.groupValues[2].toInt()
    val amPm = m.groupValues[3].uppercase()
    if (minute > 59 || hour > 23 || (amPm.isNotEmpty() && hour !in 1..12)) return default
    if (amPm == "PM" && hour < 12) hour += 12
    if (amPm == "AM" && hour == 12) hour = 0
    val h12 = if (hour % 12 == 0) 12 else hour % 12
    return String.format(Locale.US, "%02d:%02d %s", h12, minute, if (hour < 12) "AM" else "PM")
}
