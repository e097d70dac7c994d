/*
 * Click callback that calls controller.closeManual, the same as ManualSheetCloseFallback.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ManualSheetCloseAction(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.closeManual()
}
