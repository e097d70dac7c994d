/*
 * Click callback that sets the controller's screen property to the literal string "status".
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class RecentCardOpenStatus(private val controller: AppController) : () -> Unit {
  override fun invoke() { controller.screen = "status" }
}
