/*
 * Wraps an Android TextToSpeech engine set to Chinese: initialization runs asynchronously, speech
 * is dropped until it succeeds, and shutdown releases the engine.
 */
package com.tortanix.attendance

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** 原生文字转语音合成器。*/
class Speaker(context: Context) {

    private var tts: TextToSpeech? = null
    /**
     * Written from the engine's init callback, so volatile makes the change visible to callers of
     * speak.
     */
    @Volatile private var ready = false

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.CHINA
                ready = true
            }
        }
    }

    /** 朗读文字，打断当前朗读。*/
    fun speak(text: String) {
        if (!ready) return
        // QUEUE_FLUSH discards queued speech, and the utterance id is built from the current time.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts-${System.currentTimeMillis()}")
    }

    /** 立即结束当前朗读。*/
    fun stop() {
        tts?.stop()
    }

    fun shutdown() {
        tts?.shutdown()
        tts = null
        ready = false
    }
}
