package com.garlerex.glasses.service

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer

/**
 * 2x slow motion by RIFE frame interpolation (offline).
 *
 * [slowDown] decodes a clip's video track (MediaExtractor + MediaCodec), puts one
 * [RifeInterpolator] frame (t = 0.5) between each pair of decoded frames and encodes the
 * doubled sequence with [ClipEncoder] at the clip's own frame rate, so it plays twice as long.
 * The output is video-only.
 */
object SlowMoBuilder {

    data class Result(
        val outFile: File,
        val inFrames: Int,
        val outFrames: Int,
        val width: Int,
        val height: Int,
        val provider: String,
    )

    /** Frame rate assumed when the track doesn't state one: the recorder's rate. */
    private const val DEFAULT_FPS = 15

    private fun intOr(f: MediaFormat, k: String, def: Int): Int = try { f.getInteger(k) } catch (_: Exception) { def }

    /**
     * Writes [output] with n decoded frames plus n-1 interpolated ones (2n-1 in all) and
     * reports progress from 0 to 1. Throws when the clip has no video track or no frame decodes.
     */
    fun slowDown(input: File, output: File, rife: RifeInterpolator, onProgress: (Float) -> Unit): Result {
        val ex = MediaExtractor()
        var dec: MediaCodec? = null
        val enc = ClipEncoder()
        var encoding = false
        try {
            ex.setDataSource(input.absolutePath)
            val track = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw IllegalStateException("no video track")
            val fmt = ex.getTrackFormat(track)
            val w = fmt.getInteger(MediaFormat.KEY_WIDTH)
            val h = fmt.getInteger(MediaFormat.KEY_HEIGHT)
            val fps = intOr(fmt, MediaFormat.KEY_FRAME_RATE, DEFAULT_FPS)
            val durationUs = try { fmt.getLong(MediaFormat.KEY_DURATION) } catch (_: Exception) { 0L }
            ex.selectTrack(track)
            // Flexible YUV lets the decoder hand out each frame as an Image with its strides.
            fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible)
            val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            dec = codec
            codec.configure(fmt, null, null, 0)
            codec.start()
            output.parentFile?.mkdirs()
            enc.start(output, w, h, fps)
            encoding = true
            onProgress(0f)

            var outFmt = fmt
            var prev: ByteArray? = null
            var inFrames = 0
            var outFrames = 0
            // Output frame k is stamped k/fps: twice the frames at the same rate play 2x slower.
            fun write(rgb: ByteArray) = enc.writeFrame(toBitmap(rgb, w, h), outFrames++ * 1_000_000L / fps)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) outFmt = codec.outputFormat
                if (o < 0) continue
                if (info.size > 0) {
                    val cur = frameRgb(codec, o, outFmt, w, h)
                    inFrames++
                    prev?.let { write(rife.interpolate(it, cur, w, h, 0.5f)) }
                    write(cur)
                    prev = cur
                    if (durationUs > 0) onProgress((info.presentationTimeUs.toFloat() / durationUs).coerceIn(0f, 1f))
                }
                codec.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
            check(inFrames > 0) { "no frames decoded" }
            enc.stop()
            encoding = false
            onProgress(1f)
            return Result(output, inFrames, outFrames, w, h, rife.providerName)
        } catch (e: Exception) {
            if (encoding) enc.abort()
            throw e
        } finally {
            try { dec?.stop() } catch (_: Exception) {}
            try { dec?.release() } catch (_: Exception) {}
            ex.release()
        }
    }

    /**
     * One decoded frame as RGB24: from its Image when the codec gives one, else from the
     * output buffer laid out as [f] states (planar, or semi-planar NV12, with stride and slice height).
     */
    private fun frameRgb(codec: MediaCodec, index: Int, f: MediaFormat, w: Int, h: Int): ByteArray {
        codec.getOutputImage(index)?.use { img ->
            val p = img.planes
            return yuvToRgb(p[0].buffer, 0, p[0].rowStride, p[1].buffer, 0, p[2].buffer, 0,
                p[1].rowStride, p[1].pixelStride, w, h)
        }
        val buf = codec.getOutputBuffer(index)!!
        val base = buf.position()
        val stride = intOr(f, MediaFormat.KEY_STRIDE, w)
        val uOff = base + stride * intOr(f, MediaFormat.KEY_SLICE_HEIGHT, h)
        return if (intOr(f, MediaFormat.KEY_COLOR_FORMAT, 0) == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            yuvToRgb(buf, base, stride, buf, uOff, buf, uOff + 1, stride, 2, w, h)
        } else {
            val vOff = uOff + (stride / 2) * (intOr(f, MediaFormat.KEY_SLICE_HEIGHT, h) / 2)
            yuvToRgb(buf, base, stride, buf, uOff, buf, vOff, stride / 2, 1, w, h)
        }
    }

    private fun clamp(v: Float): Byte = v.toInt().coerceIn(0, 255).toByte()

    /** BT.709 video-range YUV 4:2:0 to RGB24 (the inverse of ClipEncoder's, as in I420ToBitmap); each plane starts at its offset, chroma by row and pixel stride. */
    private fun yuvToRgb(
        y: ByteBuffer, y0: Int, yRow: Int, u: ByteBuffer, u0: Int, v: ByteBuffer, v0: Int,
        uvRow: Int, uvPix: Int, w: Int, h: Int,
    ): ByteArray {
        val out = ByteArray(w * h * 3)
        for (r in 0 until h) for (c in 0 until w) {
            val yy = 1.164f * ((y.get(y0 + r * yRow + c).toInt() and 0xFF) - 16)
            val ci = (r / 2) * uvRow + (c / 2) * uvPix
            val uu = (u.get(u0 + ci).toInt() and 0xFF) - 128
            val vv = (v.get(v0 + ci).toInt() and 0xFF) - 128
            val o = (r * w + c) * 3
            out[o] = clamp(yy + 1.793f * vv + 0.5f)
            out[o + 1] = clamp(yy - 0.213f * uu - 0.533f * vv + 0.5f)
            out[o + 2] = clamp(yy + 2.112f * uu + 0.5f)
        }
        return out
    }

    private fun toBitmap(rgb: ByteArray, w: Int, h: Int): Bitmap {
        val px = IntArray(w * h) { i ->
            (0xFF shl 24) or ((rgb[i * 3].toInt() and 0xFF) shl 16) or
                ((rgb[i * 3 + 1].toInt() and 0xFF) shl 8) or (rgb[i * 3 + 2].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
