/*
 * Starts camera capture into a fresh file from the controller. It is used as a no-argument click
 * callback.
 */
package com.tortanix.attendance.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.tortanix.attendance.AppController
import java.io.File

internal class ManualCapturePhoto(
  private val controller: AppController,
  private val context: Context,
  private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
  private val pendingFile: MutableState<File?>,
) : () -> Unit {
  override fun invoke() {
    val f = controller.newPhotoFile()
    // The file is recorded before launch because the launcher's Boolean result does not say which
    // file was written.
    pendingFile.value = f
    // The authority is the package name plus ".fileprovider", and it must match a declared
    // FileProvider or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
    takePicture.launch(uri)
  }
}
