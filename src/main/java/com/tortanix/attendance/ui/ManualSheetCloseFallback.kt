/*
 * Calls controller.closeManual, the same action that ManualSheetCloseAction performs.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ManualSheetCloseFallback(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.closeManual()
}
