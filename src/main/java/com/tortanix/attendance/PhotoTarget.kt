package com.tortanix.attendance

/** 合影查看目标：本机照片路径。 */
data class PhotoTarget(val path: String)
