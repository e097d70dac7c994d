package com.tortanix.attendance

/** 本机演示教师账号 */
data class DemoAccount(
    val employeeNo: String,
    val name: String,
    val role: String,
)
