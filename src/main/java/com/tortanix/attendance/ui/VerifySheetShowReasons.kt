/*
 * Click callback that sets the shared showReasons state to true; nothing here sets it back to
 * false.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState

internal class VerifySheetShowReasons(private val showReasons: MutableState<Boolean>) : () -> Unit {
  override fun invoke() { showReasons.value = true }
}
