/*
 * Flips the voice setting by passing the negation of voiceOn to setVoice.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

class ToggleVoiceAction(private val c: AppController) : () -> Unit {
    override fun invoke() {
        c.setVoice(!c.voiceOn)
    }
}
