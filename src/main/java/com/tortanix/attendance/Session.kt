package com.tortanix.attendance

/** 登录会话。*/
data class Session(
    val employeeNo: String,
    val name: String,
    val role: String,
    val schoolId: String,
    val source: String,
    val loginAt: Long,
)
