/*
 * Calls controller.closeVerify, matching VerifySheetClose, so both paths end in the same call.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class VerifySheetDismiss(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.closeVerify()
}
