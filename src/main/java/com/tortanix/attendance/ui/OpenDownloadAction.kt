/*
 * Download button callback: it closes the update dialog, then opens the update's URL through an
 * ACTION_VIEW intent.
 */
package com.tortanix.attendance.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.tortanix.attendance.UpdateChecker

class OpenDownloadAction(
    private val context: Context,
    private val info: UpdateChecker.Info,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateResult: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // 打开下载链接
        showUpdateDialog.value = false
        // The dialog is hidden before this, so it closes even if launching fails.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)))
        } catch (e: Exception) {
            updateResult.value = "无法打开下载链接"
        }
    }
}
