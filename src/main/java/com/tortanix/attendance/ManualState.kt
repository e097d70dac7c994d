/*
 * Holds the manual registration form: class choice, chosen child, reason, note and optional photo.
 */
package com.tortanix.attendance

data class ManualState(
    val classes: List<String>,
    val activeClass: String,
    val children: List<Child>,
    val childId: String = "",
    val reason: String = "未带卡",
    val note: String = "",
    val photoPath: String = "",   // 照片路径，空则无
)
