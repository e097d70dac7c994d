/*
 * Click callback that simulates a scan for controller.selectedChildIndex, which is read when
 * clicked, not when constructed.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ScanCardSimulateScan(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.simulateScan(controller.selectedChildIndex)
}
