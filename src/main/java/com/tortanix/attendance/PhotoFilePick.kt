/*
 * Attaches a picked photo's absolute path to the pending manual entry.
 */
package com.tortanix.attendance

import java.io.File

internal fun AppController.applyPhotoFilePick(file: File) {
    val m = manual ?: return
    manual = m.copy(photoPath = file.absolutePath)
    toast("合影已就绪")
}
