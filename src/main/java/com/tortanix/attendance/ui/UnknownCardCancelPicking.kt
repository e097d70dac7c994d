/*
 * Callback that sets the shared picking state to false, clearing what UnknownCardPickStart sets.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState

internal class UnknownCardCancelPicking(private val picking: MutableState<Boolean>) : () -> Unit {
  override fun invoke() { picking.value = false }
}
