/*
 * Calls controller.closePhoto, matching PhotoViewerClose, so both paths end in the same controller
 * call.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class PhotoViewerDismiss(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.closePhoto()
}
