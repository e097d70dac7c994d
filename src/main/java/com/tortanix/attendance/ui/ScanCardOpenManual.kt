/*
 * Click callback that asks the controller to open manual entry through openManual.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ScanCardOpenManual(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.openManual()
}
