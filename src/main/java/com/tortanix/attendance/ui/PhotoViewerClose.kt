/*
 * Click callback that calls controller.closePhoto, just as PhotoViewerDismiss does.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class PhotoViewerClose(private val controller: AppController) : () -> Unit {
  override fun invoke() = controller.closePhoto()
}
