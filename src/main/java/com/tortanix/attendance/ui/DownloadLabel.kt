/*
 * Draws the download button text in the modeDeep colour, inside a RowScope.
 */
package com.tortanix.attendance.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class DownloadLabel(private val p: Palette) {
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
        Text("下载更新", color = p.modeDeep)
    }
}
