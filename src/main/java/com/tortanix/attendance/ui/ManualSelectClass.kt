/*
 * Click callback that hands its fixed class string to controller.selectManualClass each time it is
 * invoked.
 */
package com.tortanix.attendance.ui

import com.tortanix.attendance.AppController

internal class ManualSelectClass(private val controller: AppController, private val cls: String) : () -> Unit {
  override fun invoke() { controller.selectManualClass(cls) }
}
