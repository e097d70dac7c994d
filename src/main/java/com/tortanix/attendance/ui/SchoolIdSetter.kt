/*
 * Text-change callback that stores each new school ID in the shared state.
 */
package com.tortanix.attendance.ui

import androidx.compose.runtime.MutableState

class SchoolIdSetter(private val schoolId: MutableState<String>) : (String) -> Unit {
    override fun invoke(s: String) { schoolId.value = s }
}
