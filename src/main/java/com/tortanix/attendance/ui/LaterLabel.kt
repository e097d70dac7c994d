/*
 * Draws the later button text in the muted colour, inside a RowScope.
 */
package com.tortanix.attendance.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class LaterLabel(private val p: Palette) {
    /**
     * JvmName avoids a clash, because the extension below also compiles to invoke(RowScope).
     */
    @Composable
    @JvmName("invokeWithScope")
    operator fun invoke(scope: RowScope) {
        // Forwards to the extension, so both call forms draw the same text.
        scope.run { invoke() }
    }

    @Composable
    operator fun RowScope.invoke() {
        Text("稍后", color = p.muted)
    }
}
