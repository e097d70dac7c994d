package com.tortanix.attendance

/** 大屏展示状态 */
data class BigState(
    val eventId: String,
    val name: String,
    val avatarRes: Int?,        // 学生头像
    val initial: String,        // 姓名首字（头像缺失兜底）
    val className: String,
    val time: String,
    val dateText: String,
    val directionText: String,  // 入园 / 离园
    val guardianText: String,   // 家长提示文案
    val guardianAvatarRes: Int?,// 家长头像
    val guardianInitial: String,
    val hasGuardian: Boolean,
    val phoneMasked: String,
    val phoneFull: String,
    val showPhone: Boolean,
    val manual: Boolean,
    val repeatText: String,
    val countdown: Int,
)
