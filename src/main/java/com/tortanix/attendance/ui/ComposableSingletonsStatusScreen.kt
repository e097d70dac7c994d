package com.tortanix.attendance.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

// Hoisted composable label lambdas used by the status screen.
@Suppress("UNCHECKED_CAST", "ClassName", "ObjectPropertyName")
object `ComposableSingletons$StatusScreenKt` {
    /**
     * Each label is a constant 11 sp Text with no captures, so one shared instance serves every
     * recomposition.
     */
    internal var lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1512432411, false, @Composable {
            Text("上传地址（/events）", fontSize = 11.sp)
        }) as Function2<Composer, Int, Unit>

    internal var lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-722612388, false, @Composable {
            // Editing this string changes only the displayed label.
            Text("https://example.com/api/attendance/events", fontSize = 11.sp)
        }) as Function2<Composer, Int, Unit>

    internal var lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1847292484, false, @Composable {
            Text("园所 ID", fontSize = 11.sp)
        }) as Function2<Composer, Int, Unit>
}
