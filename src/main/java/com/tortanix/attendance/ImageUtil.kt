package com.tortanix.attendance

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import java.io.File
import java.io.FileOutputStream

/**
 * 把照片原地压缩：最长边不超过 [maxDim]，JPEG 质量 [quality]。
 * 解码或写入失败时原样返回文件。
 */
object ImageUtil {

    fun compress(file: File, maxDim: Int = 1280, quality: Int = 70): File {
        // BitmapFactory returns null when it cannot decode, so the !! turns that null into an
        // exception and the file is returned unchanged.
        val src: Bitmap = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                BitmapFactory.decodeFile(file.absolutePath)
            }!!
        } catch (_: Exception) {
            return file
        }

        val w = src.width
        val h = src.height
        if (w > 0 && h > 0) {
            // 等比缩到 maxDim 以内，不放大
            val scale = minOf(1f, maxDim.toFloat() / maxOf(w, h))
            val out: Bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    src,
                    (w * scale).toInt(),
                    (h * scale).toInt(),
                    true
                )
            } else src

            // Written beside the source and moved over it only when it succeeds; on a write error
            // the original photo stays as it was and is returned unchanged.
            val tmp = File(file.path + ".tmp")
            try {
                if (FileOutputStream(tmp).use { out.compress(Bitmap.CompressFormat.JPEG, quality, it) }) tmp.renameTo(file)
            } catch (_: Exception) {
            } finally {
                tmp.delete()
                // When no scaling happened, out is src, so recycle it only once.
                if (out !== src) out.recycle()
                src.recycle()
            }
        }
        return file
    }
}
