/*
 * Callback that hides the reasons, then passes its fixed reason string to the controller's
 * markException.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState
import com.tortanix.attendance.AppController

internal class HideReasonsAndMarkException(
    private val controller: AppController,
    private val reason: String,
    private val showReasons: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before the controller call, so the reasons stay hidden even if markException throws.
        showReasons.value = false
        controller.markException(reason)
    }
}
