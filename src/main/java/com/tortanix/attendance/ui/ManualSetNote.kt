/*
 * Text-change callback that forwards each new note string straight to controller.setManualNote.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ManualSetNote(private val controller: AppController) : (String) -> Unit {
  override fun invoke(note: String) = controller.setManualNote(note)
}
