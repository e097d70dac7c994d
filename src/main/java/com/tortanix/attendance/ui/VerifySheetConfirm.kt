/*
 * Click callback that calls controller.confirmCurrent, adding no arguments or checks of its own.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class VerifySheetConfirm(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.confirmCurrent()
}
