/*
 * Click callback bound to one child; invoking it passes that child's id to
 * controller.selectManualChild.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController
import com.tortanix.attendance.Child

internal class ManualSelectChild(private val controller: AppController, private val child: Child) : () -> Unit {
  override fun invoke() { controller.selectManualChild(child.id) }
}
