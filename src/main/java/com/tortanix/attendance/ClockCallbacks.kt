/*
 * Shorthand extensions that set the controller's online flag via updateOnline.
 */
package com.tortanix.attendance

internal fun AppController.goOnline() = updateOnline(true)

internal fun AppController.goOffline() = updateOnline(false)
