/*
 * Passes the current upload URL and school ID values to saveConfig.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState
import com.tortanix.attendance.AppController

class SaveConfigAction(
    private val c: AppController,
    private val uploadUrl: MutableState<String>,
    private val schoolId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The states are read at click time, so the latest edits are saved.
        c.saveConfig(uploadUrl.value, schoolId.value)
    }
}
