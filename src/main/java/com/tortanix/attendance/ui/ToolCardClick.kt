/*
 * Wraps any no-argument lambda, so invoking this object just runs the wrapped one.
 */
package com.tortanix.attendance.ui

internal class ToolCardClick(private val onClick: () -> Unit) : () -> Unit {
  override fun invoke() = onClick()
}
