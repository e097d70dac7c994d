/*
 * Formats epoch-millisecond timestamps as time, date and day-key strings in the default time zone,
 * and prepares phone numbers, direction labels and name initials for display.
 */
package com.tortanix.attendance

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 简单格式化工具 */
object Fmt {
    /**
     * A new SimpleDateFormat is built on each call, so callers share no formatter state.
     */
    fun time(ts: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))

    fun shortTime(ts: Long): String =
        SimpleDateFormat("HH:mm", Locale.US).format(Date(ts))

    fun date(ts: Long): String =
        SimpleDateFormat("M月d日", Locale.US).format(Date(ts))

    /** 本地日期键 yyyy-MM-dd */
    fun dayKey(ts: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))

    fun phone(raw: String): String {
        val d = raw.filter { it.isDigit() }
        // Non-digits are dropped first, so "138-1234-5678" becomes "138 1234 5678"; any other
        // digit count returns the raw input unchanged.
        return if (d.length == 11) "${d.substring(0, 3)} ${d.substring(3, 7)} ${d.substring(7)}" else raw
    }

    /**
     * Every value other than "out" gets the arrival label.
     */
    fun dirLabel(dir: String): String = if (dir == "out") "离园" else "入园"

    /**
     * An empty name yields "?".
     */
    fun initial(name: String): String = name.firstOrNull()?.toString() ?: "?"
}
