package com.tortanix.attendance

/** 一次读卡记录。 */
data class ReadInfo(val uidHex: String, val techs: String, val atText: String, val simulated: Boolean)
