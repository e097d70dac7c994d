package com.tortanix.attendance

internal fun AppController.finishUpload(outcome: Uploader.Outcome) {
    uploading = false
    // A positive count wins over any error, and zero uploads with a blank error keep the old text.
    if (outcome.uploaded > 0) {
        lastUploadText = "上传成功 ${outcome.uploaded} 条 · ${Fmt.shortTime(System.currentTimeMillis())}"
    } else if (outcome.error.isNotBlank()) {
        lastUploadText = "上传失败：${outcome.error}"
    }
    refresh()
}
