/*
 * Defines two color palettes, provides the pink one as the default through a static composition
 * local, maps status strings to color pairs and draws pill-shaped labels. statusColors returns a
 * (background, foreground) pair that matches the bg and fg parameters of Pill.
 */
package com.tortanix.attendance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* Pink is the default palette provided by LocalPalette. */
val PinkPalette = Palette(
    Color(0xFFFBF9FF),
    listOf(Color(0xFFFBF9FF), Color(0xFFFFFFFF), Color(0xFFFBF9FF)),
    Color(0xFF1B1830), Color(0xFF78728F), Color(0xFFEEEAFB),
    Color(0xFF7C82F0), Color(0xFFEEF0FE), Color(0xFF5B62E8),
    Color(0xFF12B886), Color(0xFFE7F8F1), Color(0xFFF59F00),
    Color(0xFFFFF6E6), Color(0xFFE5484D), Color(0xFFFEEEEE),
    Color(0xFFEF87A4), Color(0xFFF6A9C0), Color(0xFFD95F80),
    Color(0xFFFDEEF3), Color.White, Color.White,
)

/**
 * Takes arguments in the same order as PinkPalette, and several entries are identical, such as the
 * blue and red colors.
 */
val YellowPalette = Palette(
    Color(0xFFFFFDF4),
    listOf(Color(0xFFFFFDF4), Color(0xFFFFFEF9), Color(0xFFFFFDF4)),
    Color(0xFF241F0E), Color(0xFF847A58), Color(0xFFF2E9C9),
    Color(0xFF7C82F0), Color(0xFFEEF0FE), Color(0xFF5B62E8),
    Color(0xFF12B886), Color(0xFFE7F8F1), Color(0xFFD9A10A),
    Color(0xFFFDF5D9), Color(0xFFE5484D), Color(0xFFFEEEEE),
    Color(0xFFF3C53D), Color(0xFFFFE07A), Color(0xFFD9A10A),
    Color(0xFFFDF5D9), Color(0xFF4A3706), Color(0xFFFFFEFA),
)

/**
 * Readers get PinkPalette when no provider is present; providing a new palette recomposes the
 * whole subtree below it.
 */
val LocalPalette = staticCompositionLocalOf { PinkPalette }

/**
 * Any unlisted status falls to the same blue pair as "manual"; "pending" uses a fixed foreground,
 * so only its background follows the palette.
 */
fun statusColors(p: Palette, statusClass: String): Pair<Color, Color> = when (statusClass) {
    "confirmed" -> p.mintSoft to p.mint
    "pending" -> p.amberSoft to Color(0xFF8A6A00)
    "unknown", "exception" -> p.redSoft to p.red
    "manual" -> p.blueSoft to p.blueDeep
    else -> p.blueSoft to p.blueDeep
}

@Composable
fun Pill(
    text: String,
    bg: Color,
    fg: Color,
    fontSize: TextUnit = 11.sp,
    fontWeight: FontWeight = FontWeight.Medium,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) means 50 percent, which gives fully rounded ends; background comes
    // before padding so the color fills the padded area.
    Text(
        text,
        modifier = modifier
            .background(bg, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        fontSize = fontSize,
        fontWeight = fontWeight,
    )
}
