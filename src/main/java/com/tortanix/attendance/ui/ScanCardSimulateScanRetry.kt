/*
 * Makes the same call as ScanCardSimulateScan: simulateScan with the selected child index, read at
 * each invocation.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ScanCardSimulateScanRetry(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.simulateScan(controller.selectedChildIndex)
}
