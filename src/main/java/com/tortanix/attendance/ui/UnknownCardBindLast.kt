/*
 * Binds the last card to the roster child found at controller.bindingIndex when invoked.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController
import com.tortanix.attendance.Roster

internal class UnknownCardBindLast(private val controller: AppController) : () -> Unit {
  override fun invoke() {
    // With getOrNull, an out-of-range index such as -1 or the list size does nothing instead of
    // throwing.
    Roster.children.getOrNull(controller.bindingIndex)?.let { controller.bindLastCard(it.id) }
  }
}
