/*
 * Turns each ARGB frame into a 32x32 grid of mean brightness, compares it with the grid kept from
 * the previous call, and reports a box around changed cells plus an occasional presence detection.
 * The previous grid, the presence streak, the last presence time and the label index persist
 * across calls, so frames should arrive in time order. After construction or reset the first call
 * only stores its grid and returns an empty list. The companion score compares two whole frames
 * and uses none of this state.
 */
package com.garlerex.glasses.ai

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * On-device detector, no model needed.
 *
 * Frame-difference motion + presence heuristics. It cannot recognize
 * species; presence events get a generic label unless demo labels are
 * enabled, in which case a rotating list of sample labels is used.
 */
class HeuristicDetector(
    private val motionThreshold: Float = 0.16f,
    private val presenceThreshold: Float = 0.22f,
    var demoLabels: Boolean = true,
) : FrameDetector {

    override val name = "On-device motion & presence (heuristic v1)"

    private var prev: FloatArray? = null
    private var presenceFrames = 0
    private var lastPresenceAt = 0L
    private var labelIdx = 0

    private val demoSpecies = listOf("deer", "hawk", "rabbit", "squirrel", "dog", "cyclist", "songbird", "fox")

    /**
     * Leaves lastPresenceAt and labelIdx untouched, so the 20-second cooldown and the label
     * rotation carry over.
     */
    override fun reset() { prev = null; presenceFrames = 0 }

    override fun detectPixels(
        pixels: IntArray,
        width: Int,
        height: Int,
        timestampMs: Long,
    ): List<Detection> {
        // 32x32 grayscale grid
        val gw = 32; val gh = 32
        val luma = FloatArray(gw * gh)
        // Integer division drops edge pixels: a 100-pixel-wide frame gives cw = 3, so columns 96
        // to 99 are never read; under 32 pixels, cw is 0 and every cell stays 0.
        val cw = width / gw; val ch = height / gh
        for (gy in 0 until gh) for (gx in 0 until gw) {
            var sum = 0L; var n = 0
            for (y in gy * ch until (gy + 1) * ch step 2) { // step 2 = speed
                if (y >= height) break
                for (x in gx * cw until (gx + 1) * cw step 2) {
                    if (x >= width) break
                    val c = pixels[y * width + x]
                    val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
                    // The weights sum to 256, so the shift yields 0..255; pure white gives 255*256
                    // shr 8 = 255.
                    sum += (r * 77 + g * 150 + b * 29) shr 8
                    n++
                }
            }
            luma[gy * gw + gx] = if (n == 0) 0f else sum.toFloat() / n / 255f
        }

        val out = mutableListOf<Detection>()
        val p = prev
        if (p != null) {
            var motionCells = 0
            var minX = gw; var minY = gh; var maxX = -1; var maxY = -1
            for (i in luma.indices) {
                if (kotlin.math.abs(luma[i] - p[i]) > motionThreshold) {
                    motionCells++
                    val gx = i % gw; val gy = i / gw
                    if (gx < minX) minX = gx; if (gy < minY) minY = gy
                    if (gx > maxX) maxX = gx; if (gy > maxY) maxY = gy
                }
            }
            val motion = motionCells.toFloat() / luma.size
            // With 1024 cells, 0.02 means at least 21 changed cells.
            if (motion > 0.02f && maxX >= 0) {
                val box = RectF(
                    minX.toFloat() / gw, minY.toFloat() / gh,
                    (maxX + 1).toFloat() / gw, (maxY + 1).toFloat() / gh,
                )
                out += Detection("motion", motion.coerceIn(0f, 1f), box, "motion")
            }
            // presence = sustained larger-scale activity
            if (motion > presenceThreshold) presenceFrames++ else presenceFrames = 0
            // Needs three frames in a row above presenceThreshold and more than 20000 ms since the
            // last presence; the streak keeps counting during the cooldown.
            if (presenceFrames >= 3 && timestampMs - lastPresenceAt > 20_000) {
                lastPresenceAt = timestampMs
                presenceFrames = 0
                val label = if (demoLabels) {
                    demoSpecies[labelIdx % demoSpecies.size].also { labelIdx++ }
                } else "subject"
                out += Detection(label, 0.62f, RectF(0.3f, 0.35f, 0.7f, 0.8f), "presence")
            }
        }
        // The new grid becomes the baseline for the next call.
        prev = luma
        return out
    }

    companion object {
        /** Mean normalized RGB distance between two same-size ARGB frames, sampled → 0..1. */
        fun sceneChangeScore(a: IntArray, b: IntArray): Float {
            require(a.size == b.size)
            // Samples roughly 1024 evenly spaced pixels; 441 is about the largest RGB distance,
            // sqrt(3*255²), so the clamp absorbs the small overshoot.
            var sum = 0.0; val step = (a.size / 1024).coerceAtLeast(1)
            var n = 0
            var i = 0
            while (i < a.size) {
                val ca = a[i]; val cb = b[i]
                val dr = ((ca shr 16) and 0xFF) - ((cb shr 16) and 0xFF)
                val dg = ((ca shr 8) and 0xFF) - ((cb shr 8) and 0xFF)
                val db = (ca and 0xFF) - (cb and 0xFF)
                sum += kotlin.math.sqrt(dr * 1.0 * dr + dg * 1.0 * dg + db * 1.0 * db) / 441.0
                n++; i += step
            }
            return if (n == 0) 0f else (sum / n).toFloat().coerceIn(0f, 1f)
        }
    }
}
