/*
 * Click callback that calls controller.submitManual, adding no arguments or checks of its own.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ManualSubmit(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.submitManual()
}
