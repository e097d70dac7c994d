/*
 * Text-change callback that stores each new upload URL in the shared state.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState

class UploadUrlSetter(private val uploadUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(s: String) { uploadUrl.value = s }
}
