/*
 * Click callback holding one fixed reason string, which it passes to controller.setManualReason on
 * every invocation.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ManualSetReason(private val controller: AppController, private val reason: String) : () -> Unit {
  override fun invoke() = controller.setManualReason(reason)
}
