/*
 * Picks the top-level screen from controller state and wraps it in the palette and background
 * gradient for the current direction. Without a session only the login screen is drawn. With
 * screen set to "status" the status screen replaces home; otherwise home is drawn with whichever
 * overlays the controller currently holds.
 */
package com.tortanix.attendance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import com.tortanix.attendance.AppController

@Composable
fun AppRoot(controller: AppController) {
    // The palette's mode colours follow the direction: pink for 入园, yellow for 离园.
    val palette = if (controller.direction == "out") YellowPalette else PinkPalette
    CompositionLocalProvider(LocalPalette provides palette) {
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(palette.bgGradient))) {
            when {
                // Checked first, so logging out hides the status screen and every overlay at once.
                controller.session == null -> LoginScreen(controller)
                controller.screen == "status" -> StatusScreen(controller)
                else -> {
                    HomeScreen(controller)
                    // Overlays, later ones on top.
                    controller.big?.let { BigPanel(controller, it) }
                    controller.verify?.let { VerifySheet(controller, it) }
                    controller.manual?.let { ManualSheet(controller, it) }
                    controller.photoViewer?.let { PhotoViewer(controller, it) }
                }
            }
        }
    }
}
