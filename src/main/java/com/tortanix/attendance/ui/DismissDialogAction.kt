/*
 * Hides the update dialog by setting its shared visibility flag to false.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState

class DismissDialogAction(private val showUpdateDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUpdateDialog.value = false
    }
}
