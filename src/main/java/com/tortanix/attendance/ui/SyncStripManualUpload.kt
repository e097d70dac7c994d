/*
 * Click callback that starts controller.manualUpload directly, adding no arguments or guards of
 * its own.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class SyncStripManualUpload(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.manualUpload()
}
