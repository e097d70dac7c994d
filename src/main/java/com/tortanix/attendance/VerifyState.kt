/*
 * Immutable holder of one event's id and the ready-made texts, phone and optional avatar resource
 * shown for it.
 */
package com.tortanix.attendance

data class VerifyState(
    val eventId: String,
    val name: String,
    val avatarRes: Int?,
    val initial: String,
    val className: String,
    val directionText: String,
    val timeText: String,
    val guardianText: String,
    val phone: String,
    val uidText: String,
    val repeatText: String
)
