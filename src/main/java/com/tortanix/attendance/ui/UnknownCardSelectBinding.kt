/*
 * Callback bound to one roster index that stores it as the controller's binding index and then
 * clears the shared picking state.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState
import com.tortanix.attendance.AppController

internal class UnknownCardSelectBinding(
  private val controller: AppController,
  private val idx: Int,
  private val picking: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { controller.selectBindingIndex(idx); picking.value = false }
}
