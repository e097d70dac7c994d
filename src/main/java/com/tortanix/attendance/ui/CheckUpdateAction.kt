/*
 * Runs an update check as a no-argument callback. It sets the busy flag, queries UpdateChecker on
 * the IO dispatcher within the given scope, and writes the outcome into the shared Compose states.
 * A newer version fills updateLatest and opens the dialog. No update, or an error, clears
 * updateLatest.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState
import com.tortanix.attendance.AppController
import com.tortanix.attendance.BuildConfig
import com.tortanix.attendance.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckUpdateAction(
    private val scope: CoroutineScope,
    private val checkingUpdate: MutableState<Boolean>,
    private val updateResult: MutableState<String>,
    private val c: AppController,
    private val updateLatest: MutableState<UpdateChecker.Info?>,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        checkingUpdate.value = true
        // Clearing the old message keeps a stale result from showing during the new check.
        updateResult.value = ""
        scope.launch {
            try {
                // Runs off the main thread; a null result is reported as already up to date.
                val info = withContext(Dispatchers.IO) { UpdateChecker.check(c.config.uploadUrl, BuildConfig.VERSION_CODE) }
                if (info != null) {
                    updateLatest.value = info
                    showUpdateDialog.value = true   // 发现新版：弹出下载对话框
                    updateResult.value = "发现新版本 v${info.versionName}"
                } else {
                    updateLatest.value = null
                    updateResult.value = "已是最新版本"
                }
            } catch (e: Exception) {
                updateLatest.value = null
                // Uses a generic network-error text when the exception has no message.
                updateResult.value = "检查失败：" + (e.message ?: "网络异常")
            } finally {
                // Runs after success or failure, so the checking flag cannot stay true.
                checkingUpdate.value = false
            }
        }
    }
}
