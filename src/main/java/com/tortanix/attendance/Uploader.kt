/*
 * Sends stored attendance events, and later their confirmation results, to the configured HTTP
 * endpoint and writes each outcome back into Store. uploadPending sends up to 2 events whose photo
 * still needs sending, plus up to 30 others, in one JSON request, with photos embedded as base64
 * data URIs. It then marks the whole batch uploaded, or on any exception counts an attempt and
 * stores the error on every event in it. syncConfirmations posts confirmation results to the URL
 * that confirmUrl derives and marks only the ids the server echoes back. Both go through postJson
 * and do nothing while the upload URL is blank.
 */
package com.tortanix.attendance

import android.os.Build
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object Uploader {

    /**
     * Result of one upload call: how many events were marked uploaded, and the error text to show,
     * which is empty when there is none.
     */
    data class Outcome(val uploaded: Int, val error: String)

    fun uploadPending(store: Store): Outcome {
        val cfg = store.getConfig()
        if (cfg.uploadUrl.isBlank()) return Outcome(0, "")
        val all = store.getEvents().filter { !it.uploaded }
        if (all.isEmpty()) return Outcome(0, "")

        /**
         * These events still need their photo sent, because a local file exists but no server URL
         * is recorded yet; once a URL is stored they travel as plain events.
         */
        val photoAll = all.filter { it.photoLocalPath.isNotBlank() && it.photoUrl.isBlank() }
        // A missing or too large photo is marked on its own event and left out, so it neither takes
        // a photo slot nor fails the batch.
        val broken = photoAll.associate { it.eventId to photoError(File(it.photoLocalPath)) }.filterValues { it.isNotEmpty() }
        /**
         * Broken events stay not uploaded, so every later call counts another attempt for them.
         */
        store.updateWhere(broken.keys) { it.copy(attempts = it.attempts + 1, lastError = broken.getValue(it.eventId)) }
        // 合影队列：同一次调用里最多带 2 张图。
        val photoQ = photoAll.filter { it.eventId !in broken }.take(2)
        // 签到队列：免照片，批量多传。
        val eventQ = all.filter { !(it.photoLocalPath.isNotBlank() && it.photoUrl.isBlank()) }.take(30)
        val batch = photoQ + eventQ
        /**
         * When nothing can be sent, the first broken-photo message is still reported, so the
         * caller sees why.
         */
        if (batch.isEmpty()) return Outcome(0, broken.values.firstOrNull().orEmpty())

        val session = store.getSession()
        val batchIds = batch.map { it.eventId }.toSet()
        /**
         * Any exception below, including a non-2xx status raised by postJson, reaches the catch
         * and marks every event in batchIds as failed.
         */
        return try {
            val events = JSONArray()
            for (e in batch) {
                val obj = e.toUploadJson()
                if (e.photoLocalPath.isNotBlank() && e.photoUrl.isBlank()) {
                    val f = File(e.photoLocalPath)
                    // Throwing here (the file changed since it was checked) fails the whole batch.
                    photoError(f).let { if (it.isNotEmpty()) throw RuntimeException(it) }
                    obj.put(
                        "photoData",
                        "data:image/jpeg;base64," + Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                    )
                }
                events.put(obj)
            }
            // The logged-in session's name takes precedence over the configured operator, and
            // syncConfirmations follows the same rule.
            val meta = JSONObject()
                .put("schoolId", cfg.schoolId)
                .put("operator", session?.name ?: cfg.operator)
                .put(
                    "device", JSONObject()
                        .put("platform", "android")
                        .put("brand", Build.BRAND)
                        .put("model", Build.MODEL)
                )
            val response = postJson(
                cfg.uploadUrl,
                JSONObject().put("source", "attendance-nfc-poc").put("meta", meta).put("events", events)
            )
            // photos maps eventId to the stored photo URL; optString yields an empty string for
            // ids it lacks, which keeps the existing photoUrl.
            val photos = response.optJSONObject("photos")
            val now = System.currentTimeMillis()
            store.updateWhere(batchIds) { e ->
                val uploadedPhoto = photos?.optString(e.eventId).orEmpty()
                e.copy(
                    photoUrl = if (uploadedPhoto.isBlank()) e.photoUrl else uploadedPhoto,
                    uploaded = true,
                    uploadedAt = now,
                    lastError = ""
                )
            }
            store.incCounter("uploaded", batch.size)
            store.log("upload ok ${batch.size}")
            Outcome(batch.size, "")
        } catch (e: Exception) {
            // An exception without a message gets a fixed text instead, so lastError is never
            // blank after a failed upload.
            val msg = e.message ?: "网络错误"
            store.updateWhere(batchIds) { it.copy(attempts = it.attempts + 1, lastError = msg) }
            store.incCounter("failedUploads", 1)
            store.log("upload fail $msg")
            Outcome(0, msg)
        }
    }

    /**
     * Why the photo in [f] can't be sent, or "" when it can. A file over 3,600,000 bytes would
     * become about 4,800,000 base64 characters.
     */
    private fun photoError(f: File): String =
        if (!f.exists()) "合影文件缺失" else if (f.length() > 3_600_000L) "合影图片过大，请重拍" else ""

    // 回传确认结果。Returns the number of events updated.
    fun syncConfirmations(store: Store): Int {
        val cfg = store.getConfig()
        if (cfg.uploadUrl.isBlank()) return 0
        // An event is sent only if it is already uploaded, has a status other than "pending" and
        // is not yet synced; all such events go in one request with no size cap.
        val pending = store.getEvents().filter {
            it.uploaded && it.confirmStatus.isNotBlank() && it.confirmStatus != "pending" && !it.confirmSynced
        }
        if (pending.isEmpty()) return 0
        val session = store.getSession()
        return try {
            val confirmations = JSONArray()
            for (e in pending) {
                confirmations.put(
                    JSONObject()
                        .put("eventId", e.eventId)
                        .put("status", e.confirmStatus)
                        .put("reason", e.confirmReason)
                        .put("note", e.confirmNote)
                        .put("confirmedAt", e.confirmedAt)
                        .put("confirmedBy", e.confirmedBy.ifBlank { cfg.operator })
                )
            }
            val meta = JSONObject()
                .put("schoolId", cfg.schoolId)
                .put("operator", session?.name ?: cfg.operator)
            val response = postJson(
                confirmUrl(cfg.uploadUrl),
                JSONObject().put("source", "attendance-nfc-poc").put("meta", meta).put("confirmations", confirmations)
            )
            // Only the ids listed under updated are marked synced, and the rest are sent again on
            // the next call; a missing array counts as zero.
            val arr = response.optJSONArray("updated") ?: JSONArray()
            val ids = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                val id = arr.optString(i)
                if (id.isNotBlank()) ids.add(id)
            }
            if (ids.isNotEmpty()) {
                store.updateWhere(ids) { it.copy(confirmSynced = true) }
                store.log("confirmation sync ok ${ids.size}")
            }
            ids.size
        } catch (e: Exception) {
            store.log("confirmation sync fail ${e.message}")
            0
        }
    }

    /**
     * A trailing /events or /events/ is replaced regardless of case, so ".../api/Events/" becomes
     * ".../api/confirmations"; any other URL such as ".../api/" also becomes
     * ".../api/confirmations".
     */
    fun confirmUrl(uploadUrl: String): String {
        val trimmed = uploadUrl.trim()
        return if (trimmed.matches(Regex("(?i).*/events/?$"))) {
            trimmed.replace(Regex("(?i)/events/?$"), "/confirmations")
        } else {
            trimmed.trimEnd('/') + "/confirmations"
        }
    }

    /**
     * Sends body as UTF-8 JSON with a 10 s connect timeout and a 20 s read timeout, then parses
     * the reply; a blank reply gives an empty object.
     */
    private fun postJson(urlStr: String, body: JSONObject): JSONObject {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { os -> os.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, and the safe call turns that into an empty body; the body
            // is read before any status outside 200..299 throws.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
