package com.tortanix.attendance

/** 学生信息（含演示卡号与家长） */
data class Child(
    val id: String,
    val name: String,
    val className: String,
    val demoUidHex: String,
    val guardian: Guardian,
)
