package com.tortanix.attendance.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Hoisted composable lambdas used by the home screen, one restartable instance per key.
@Suppress("UNCHECKED_CAST", "ClassName", "ObjectPropertyName")
object `ComposableSingletons$HomeScreenKt` {
    /**
     * The first argument is the group key. It must stay unique within this object and unchanged
     * across builds, because Compose matches restarted groups by it. The false flag marks the
     * lambda as untracked, since it captures nothing that could change.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-485886595, false, `ComposableSingletons$HomeScreenKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Class suffixes do not follow property order: lambda_2 wraps $5 and lambda_10 wraps $2, so
     * match lambdas by class name.
     */
    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2133249537, false, `ComposableSingletons$HomeScreenKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2 entries take no receiver, and their Int is Compose's changed-flags argument, not
     * app data.
     */
    internal var lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1795741124, false, `ComposableSingletons$HomeScreenKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * RowScope entries can only be invoked from a Row content slot.
     */
    internal var lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1289340378, false, `ComposableSingletons$HomeScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(437804584, false, `ComposableSingletons$HomeScreenKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(921576621, false, `ComposableSingletons$HomeScreenKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-362334546, false, `ComposableSingletons$HomeScreenKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-69492169, false, `ComposableSingletons$HomeScreenKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2082831746, false, `ComposableSingletons$HomeScreenKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(594880767, false, `ComposableSingletons$HomeScreenKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1786435270, false, `ComposableSingletons$HomeScreenKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    internal var lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1709002739, false, `ComposableSingletons$HomeScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
}
