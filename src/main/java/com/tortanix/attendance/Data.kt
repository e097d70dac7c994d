package com.tortanix.attendance

/** 演示教师账号种子 */
val demoAccounts = listOf(
    DemoAccount("T0931", "王老师", "大班主班"),
    DemoAccount("T0977", "李老师", "中班配班"),
    DemoAccount("T1012", "陈老师", "小班保育"),
)
