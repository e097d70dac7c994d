/*
 * Shared callback object whose invocation does nothing, for places that require a lambda.
 */
package com.tortanix.attendance.ui

internal object ManualSheetNoOp : () -> Unit { override fun invoke() = Unit }
