/*
 * Callback that hides the reasons by setting the shared Compose state to false.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState

internal class HideReasonsAction(private val showReasons: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showReasons.value = false
    }
}
