/*
 * Turns a planar frame (all Y bytes, then a quarter-size U plane, then a V plane) into an opaque
 * ARGB_8888 bitmap, one pixel at a time.
 */
package com.garlerex.glasses.data

import android.graphics.Bitmap
import java.nio.ByteBuffer

/**
 * YUV420P → Bitmap conversion for glasses frames.
 * Returns null if the buffer holds less than a full frame.
 */
internal object I420ToBitmap {

    fun convert(buffer: ByteBuffer, width: Int, height: Int): Bitmap? {
        val ySize = width * height
        val uvSize = (width / 2) * (height / 2)
        // For 640x480: ySize 307200, uvSize 76800, need 460800, which is Y plus both chroma
        // planes.
        val need = ySize * 3 / 2
        if (buffer.remaining() < need) return null

        val yuv = ByteArray(need)
        // Reading through a duplicate leaves the caller's buffer position unchanged.
        buffer.duplicate().get(yuv)

        val argb = IntArray(ySize)
        val uOff = ySize
        val vOff = ySize + uvSize
        val halfW = width / 2

        var yIdx = 0
        for (row in 0 until height) {
            // Each chroma sample covers a 2x2 block, so rows and columns are halved with shr 1.
            val uvRow = (row shr 1) * halfW
            for (col in 0 until width) {
                // Masking with 0xFF reads each byte as unsigned (0..255) before the offsets are
                // removed.
                val y = (yuv[yIdx].toInt() and 0xFF) - 16
                val u = (yuv[uOff + uvRow + (col shr 1)].toInt() and 0xFF) - 128
                val v = (yuv[vOff + uvRow + (col shr 1)].toInt() and 0xFF) - 128
                val y1192 = 1.164f * y
                var r = (y1192 + 1.793f * v).toInt()
                var g = (y1192 - 0.213f * u - 0.533f * v).toInt()
                var b = (y1192 + 2.112f * u).toInt()
                // Clamping keeps each channel within eight bits, so the shifts below cannot spill
                // into neighbouring channels.
                if (r < 0) r = 0 else if (r > 255) r = 255
                if (g < 0) g = 0 else if (g > 255) g = 255
                if (b < 0) b = 0 else if (b > 255) b = 255
                argb[yIdx] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                yIdx++
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }
}
