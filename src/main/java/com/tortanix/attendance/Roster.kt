/*
 * Keeps a fixed in-memory list of five children, each with one guardian; the class list and both
 * lookups scan that list from the start.
 */
package com.tortanix.attendance

/** 内置班级花名册。*/
object Roster {
    val children: List<Child> = listOf(
        Child("S001", "孙明远", "小二班", "04A1B2C3",
            Guardian("妈妈", "赵女士", "130****0001", "13000000001", "G001")),
        Child("S002", "郑可欣", "小二班", "04A1B2C4",
            Guardian("爸爸", "郑先生", "130****0002", "13000000002", "G002")),
        Child("S011", "吴浩宇", "中一班", "04A1B2C5",
            Guardian("奶奶", "吴女士", "130****0003", "13000000003", "G003")),
        Child("S012", "冯佳怡", "中一班", "04A1B2C6",
            Guardian("妈妈", "钱女士", "130****0004", "13000000004", "G004")),
        Child("S021", "韩思琪", "大一班", "04A1B2C7",
            Guardian("爸爸", "韩先生", "130****0005", "13000000005", "G005")),
    )

    /** 班级列表（去重、按出现顺序）。*/
    val classes: List<String> = children.map { it.className }.distinct()

    /**
     * Returns the first child with this id, or null when none matches.
     */
    fun byId(id: String): Child? = children.firstOrNull { it.id == id }

    /**
     * An unknown class yields an empty list rather than null.
     */
    fun byClass(cls: String): List<Child> = children.filter { it.className == cls }
}
