package com.tortanix.attendance

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * Polls a `version.json` endpoint on the same scheme + host as the configured upload URL,
 * at path `/version.json`.
 *
 * Expected JSON keys: `versionCode`, `versionName`, `url`, `notes`, `sha256`, `size`.
 * Network runs on the calling thread.
 */
object UpdateChecker {

    data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String,
        val sha256: String,
        val sizeBytes: Long,
    )

    private const val FALLBACK_ENDPOINT = "https://updates.example/version.json"

    private fun endpoint(uploadUrl: String): String {
        return try {
            val u = URI(uploadUrl.trim())
            "${u.scheme}://${u.authority}/version.json"
        } catch (_: Exception) { FALLBACK_ENDPOINT }
    }

    /** Returns [Info] when a version NEWER than [currentVersionCode] is available, else null. Throws on network errors. */
    fun check(uploadUrl: String, currentVersionCode: Int): Info? {
        val conn = URL(endpoint(uploadUrl)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.connect()
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(text)
            // A missing or non-numeric versionCode reads as 0, so it never counts as newer for a
            // non-negative current code.
            val code = j.optInt("versionCode", 0)
            if (code <= currentVersionCode) return null
            // A newer version with no download URL is reported as no update.
            val dl = j.optString("url").ifBlank { return null }
            return Info(
                versionCode = code,
                versionName = j.optString("versionName"),
                url = dl,
                notes = j.optString("notes"),
                sha256 = j.optString("sha256"),
                sizeBytes = j.optLong("size", 0L),
            )
        } finally {
            // Runs on every exit, including the early null returns.
            conn.disconnect()
        }
    }
}
