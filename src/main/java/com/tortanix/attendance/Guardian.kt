package com.tortanix.attendance

/** 一名监护人。 */
data class Guardian(
    val relation: String,
    val name: String,
    val phone: String,
    val phoneFull: String,
    val avatarId: String,
)
