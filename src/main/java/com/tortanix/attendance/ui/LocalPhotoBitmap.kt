/*
 * Decodes the image file at a local path into a Compose ImageBitmap, giving null on any exception.
 */
package com.tortanix.attendance.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * decodeFile returns null when the file is missing or unreadable, and the safe call keeps that
 * null.
 */
internal fun decodeLocalPhotoBitmap(path: String): ImageBitmap? =
  try { BitmapFactory.decodeFile(path)?.asImageBitmap() } catch (e: Exception) { null }
