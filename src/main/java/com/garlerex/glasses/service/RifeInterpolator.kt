package com.garlerex.glasses.service

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import java.nio.FloatBuffer

/**
 * Offline frame-between inference via ONNX Runtime.
 *
 * Model contract:
 *   - input "input":   float32 [1, 7, h, w] — img0 RGB (3ch, /255), then img1 RGB
 *                      (3ch, /255), then a constant timestep channel filled with t
 *                      (all w*h elements set to t), all normalized 0-1.
 *   - output "output": float32 planar RGB, values nominally 0-1.
 *
 * Tries the NNAPI execution provider first and falls back to CPU when it
 * can't be added.
 */
class RifeInterpolator(modelPath: String) : AutoCloseable {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    val providerName: String

    init {
        var provider = "CPU"
        val opts = OrtSession.SessionOptions()
        try {
            // addNnapi throws when NNAPI can't be added, and the provider stays CPU.
            opts.addNnapi()
            provider = "NNAPI"
        } catch (e: Exception) {}
        providerName = provider
        // The session keeps what it needs, so the options are closed once it exists.
        session = opts.use { env.createSession(modelPath, it) }
    }

    /**
     * @param img0Rgb width*height*3 bytes, RGB24 interleaved.
     * @param img1Rgb width*height*3 bytes, RGB24 interleaved.
     * @param t frame position in [0,1] (0 = all img0, 1 = all img1).
     * @return width*height*3 bytes, RGB24 interleaved.
     */
    fun interpolate(img0Rgb: ByteArray, img1Rgb: ByteArray, width: Int, height: Int, t: Float): ByteArray {
        val hw = width * height
        // Larger buffers are accepted; only the first width*height*3 bytes are read.
        require(img0Rgb.size >= hw * 3 && img1Rgb.size >= hw * 3) { "frame buffer too small" }
        // An out-of-range t is clamped, so 1.3 becomes 1.0.
        val tClamped = t.coerceIn(0.0f, 1.0f)

        // There are seven planes of width*height floats each, so 640x480 needs 2,150,400 floats.
        val input = FloatBuffer.allocate(1 * 7 * height * width)
        for (i in 0 until hw) {
            val src = i * 3
            // Channel planes, NCHW: channel c starts at offset c * hw.
            input.put(0 * hw + i, (img0Rgb[src].toInt() and 0xFF) / 255f)
            input.put(1 * hw + i, (img0Rgb[src + 1].toInt() and 0xFF) / 255f)
            input.put(2 * hw + i, (img0Rgb[src + 2].toInt() and 0xFF) / 255f)
            input.put(3 * hw + i, (img1Rgb[src].toInt() and 0xFF) / 255f)
            input.put(4 * hw + i, (img1Rgb[src + 1].toInt() and 0xFF) / 255f)
            input.put(5 * hw + i, (img1Rgb[src + 2].toInt() and 0xFF) / 255f)
            input.put(6 * hw + i, tClamped) // constant timestep channel
        }

        val tensor = OnnxTensor.createTensor(env, input, longArrayOf(1L, 7L, height.toLong(), width.toLong()))
        tensor.use { inputTensor ->
            session.run(mapOf("input" to inputTensor)).use { result ->
                val outTensor = result.get("output").orElseThrow {
                    IllegalStateException("RIFE model returned no output")
                }
                val outBuf = (outTensor as OnnxTensor).floatBuffer
                val out = ByteArray(hw * 3)
                for (i in 0 until hw) {
                    // Clamping before scaling keeps overshoot from wrapping in the byte cast. The
                    // cast truncates, so 0.999 gives 254.
                    out[i * 3] = (outBuf[0 * hw + i].coerceIn(0f, 1f) * 255f).toInt().toByte()
                    out[i * 3 + 1] = (outBuf[1 * hw + i].coerceIn(0f, 1f) * 255f).toInt().toByte()
                    out[i * 3 + 2] = (outBuf[2 * hw + i].coerceIn(0f, 1f) * 255f).toInt().toByte()
                }
                return out
            }
        }
    }

    override fun close() {
        try { session.close() } catch (_: Exception) {}
    }
}
