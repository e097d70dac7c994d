/*
 * Sets the shared picking state to true; UnknownCardCancelPicking and UnknownCardSelectBinding
 * reset it.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState

internal class UnknownCardPickStart(private val picking: MutableState<Boolean>) : () -> Unit {
  override fun invoke() { picking.value = true }
}
