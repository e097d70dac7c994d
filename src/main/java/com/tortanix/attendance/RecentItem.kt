package com.tortanix.attendance

/** 一条最近打卡记录。 */
data class RecentItem(
    val eventId: String,
    val name: String,
    val initial: String,
    val avatarRes: Int?,
    val meta: String,
    val statusText: String,
    val statusClass: String,
    val manual: Boolean,
    val photoLocalPath: String,
    val tappable: Boolean,
)
