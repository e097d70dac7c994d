/*
 * Holds one immutable set of Compose colors: base surfaces and text, four accent hues with soft
 * variants, a group of mode colors, and the card background.
 */
package com.tortanix.attendance.ui

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, it can produce a variant palette through copy with only changed colors.
 */
data class Palette(
    val bg: Color,
    val bgGradient: List<Color>,
    val ink: Color,
    val muted: Color,
    val line: Color,

    val blue: Color,
    val blueSoft: Color,
    val blueDeep: Color,
    val mint: Color,
    val mintSoft: Color,
    val amber: Color,
    val amberSoft: Color,
    val red: Color,
    val redSoft: Color,

    val mode: Color,
    val modeLite: Color,
    val modeDeep: Color,
    val modeSoft: Color,
    val modeFg: Color,

    val cardBg: Color,
)
