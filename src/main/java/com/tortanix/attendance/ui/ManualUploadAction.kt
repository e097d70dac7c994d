/*
 * No-argument callback that calls manualUpload on the given AppController.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

class ManualUploadAction(private val c: AppController) : () -> Unit {
    override fun invoke() {
        c.manualUpload()
    }
}
