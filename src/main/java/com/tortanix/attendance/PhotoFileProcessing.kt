/*
 * Compresses the photo in the caller's coroutine context, then switches to the main dispatcher to
 * attach it.
 */
package com.tortanix.attendance

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppController.processPhotoFile(file: File) {
    ImageUtil.compress(file)
    withContext(Dispatchers.Main) {
        applyPhotoFilePick(file)
    }
}
