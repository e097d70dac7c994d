/*
 * Applies a gallery photo result to the pending manual entry, saving the file's absolute path only
 * on success.
 */
package com.tortanix.attendance

import java.io.File

internal fun AppController.applyGalleryPick(ok: Boolean, file: File) {
    // With no pending manual entry, the result is dropped silently.
    val m = manual ?: return
    if (ok) {
        manual = m.copy(photoPath = file.absolutePath)
        toast("合影已就绪")
    } else {
        toast("照片处理失败")
    }
}
