/*
 * Click callback that calls controller.closeVerify, the same as VerifySheetDismiss.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class VerifySheetClose(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.closeVerify()
}
