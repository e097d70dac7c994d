package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

/**
 * Same effect as ManualSheetCloseAction, since both end in controller.closeManual().
 */
private class ManualSheetCloseFallback(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.closeManual()
}
