/*
 * Holds one attendance scan as an immutable record, along with its manual-entry, confirmation and
 * upload bookkeeping, and converts it to and from org.json objects. toJson writes every property
 * under a key identical to its name, and fromJson reads those same keys back with opt getters. A
 * missing key therefore falls back to an empty string, zero or false, or to "in" and "pending",
 * matching the constructor defaults. toUploadJson reuses toJson and drops only the local photo
 * path. Adding a property needs matching edits in the constructor, toJson and fromJson, or its
 * value is lost on the round trip.
 */
package com.tortanix.attendance

import org.json.JSONObject

/**
 * Every property has a default, so Event() with no arguments gives a blank record whose direction
 * is "in" and confirmStatus is "pending".
 */
data class Event(
    val eventId: String = "",
    val scannedAt: Long = 0L,
    val direction: String = "in",
    val uidHex: String = "",
    val techs: String = "",
    val simulated: Boolean = false,
    val studentId: String = "",
    val studentName: String = "",
    val className: String = "",
    val guardianRelation: String = "",
    val guardianName: String = "",
    val guardianPhone: String = "",
    val unknown: Boolean = false,
    val manual: Boolean = false,
    val manualReason: String = "",
    val manualNote: String = "",
    val operator: String = "",
    val operatorEmpNo: String = "",
    val schoolId: String = "",
    val confirmStatus: String = "pending",
    val confirmReason: String = "",
    val confirmNote: String = "",
    val confirmedBy: String = "",
    val confirmedAt: Long = 0L,
    val confirmSynced: Boolean = false,
    val photoLocalPath: String = "",
    val photoUrl: String = "",
    val uploaded: Boolean = false,
    val uploadedAt: Long = 0L,
    val attempts: Int = 0,
    val lastError: String = ""
) {
    /**
     * Timestamps such as scannedAt, confirmedAt and uploadedAt are stored as numbers, not strings,
     * so fromJson can read them with optLong.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("eventId", eventId)
        put("scannedAt", scannedAt)
        put("direction", direction)
        put("uidHex", uidHex)
        put("techs", techs)
        put("simulated", simulated)
        put("studentId", studentId)
        put("studentName", studentName)
        put("className", className)
        put("guardianRelation", guardianRelation)
        put("guardianName", guardianName)
        put("guardianPhone", guardianPhone)
        put("unknown", unknown)
        put("manual", manual)
        put("manualReason", manualReason)
        put("manualNote", manualNote)
        put("operator", operator)
        put("operatorEmpNo", operatorEmpNo)
        put("schoolId", schoolId)
        put("confirmStatus", confirmStatus)
        put("confirmReason", confirmReason)
        put("confirmNote", confirmNote)
        put("confirmedBy", confirmedBy)
        put("confirmedAt", confirmedAt)
        put("confirmSynced", confirmSynced)
        put("photoLocalPath", photoLocalPath)
        put("photoUrl", photoUrl)
        put("uploaded", uploaded)
        put("uploadedAt", uploadedAt)
        put("attempts", attempts)
        put("lastError", lastError)
    }

    /**
     * The removal acts on the fresh object that toJson just built, so the event keeps its
     * photoLocalPath. photoUrl and the bookkeeping fields, including attempts and lastError, stay
     * in the payload.
     */
    fun toUploadJson(): JSONObject = toJson().apply { remove("photoLocalPath") }

    companion object {
        /**
         * A missing key yields "", 0 or false from these opt getters, the same as the constructor
         * defaults. direction and confirmStatus pass "in" and "pending" explicitly, because
         * optString alone would return an empty string for them.
         */
        fun fromJson(json: JSONObject): Event = Event(
            eventId = json.optString("eventId"),
            scannedAt = json.optLong("scannedAt"),
            direction = json.optString("direction", "in"),
            uidHex = json.optString("uidHex"),
            techs = json.optString("techs"),
            simulated = json.optBoolean("simulated"),
            studentId = json.optString("studentId"),
            studentName = json.optString("studentName"),
            className = json.optString("className"),
            guardianRelation = json.optString("guardianRelation"),
            guardianName = json.optString("guardianName"),
            guardianPhone = json.optString("guardianPhone"),
            unknown = json.optBoolean("unknown"),
            manual = json.optBoolean("manual"),
            manualReason = json.optString("manualReason"),
            manualNote = json.optString("manualNote"),
            operator = json.optString("operator"),
            operatorEmpNo = json.optString("operatorEmpNo"),
            schoolId = json.optString("schoolId"),
            confirmStatus = json.optString("confirmStatus", "pending"),
            confirmReason = json.optString("confirmReason"),
            confirmNote = json.optString("confirmNote"),
            confirmedBy = json.optString("confirmedBy"),
            confirmedAt = json.optLong("confirmedAt"),
            confirmSynced = json.optBoolean("confirmSynced"),
            photoLocalPath = json.optString("photoLocalPath"),
            photoUrl = json.optString("photoUrl"),
            uploaded = json.optBoolean("uploaded"),
            uploadedAt = json.optLong("uploadedAt"),
            attempts = json.optInt("attempts"),
            lastError = json.optString("lastError")
        )
    }
}
