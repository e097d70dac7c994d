/*
 * Maps a fixed set of child and guardian ids to bundled drawable resources, so callers must handle
 * null for every other id.
 */
package com.tortanix.attendance

/**
 * 人员头像：按人员 id 映射到对应的 drawable，没有头像时返回 null。
 */
object Avatars {
    /**
     * Matching is exact and case-sensitive, so "s001" returns null.
     */
    fun child(id: String): Int? = when (id) {
        "S001" -> R.drawable.s001
        "S002" -> R.drawable.s002
        "S011" -> R.drawable.s011
        "S012" -> R.drawable.s012
        "S021" -> R.drawable.s021
        else -> null
    }

    /**
     * Guardian ids use their own table, so a child id here returns null.
     */
    fun guardian(id: String): Int? = when (id) {
        "G001" -> R.drawable.g001
        "G002" -> R.drawable.g002
        "G003" -> R.drawable.g003
        "G004" -> R.drawable.g004
        "G005" -> R.drawable.g005
        else -> null
    }
}
