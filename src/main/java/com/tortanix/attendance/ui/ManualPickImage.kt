/*
 * Click callback that opens the content picker filtered to any image MIME type.
 */
package com.tortanix.attendance.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ManualPickImage(private val pickImage: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
  override fun invoke() { pickImage.launch("image/*") }
}
