package com.tortanix.attendance

/** 本地配置：上传地址 / 学校 / 操作者 */
data class Config(
    val uploadUrl: String = "https://attendance.example/api/attendance/events",
    val schoolId: String = "poc-school",
    val operator: String = "王老师",
)
