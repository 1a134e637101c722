// Stand-in for MediaPipe's hand landmarker (MediaPipe and its model can't be had here; the model
// buffer or path must be given, as MpHands does, but is not read). A hand is a skin-tone region
// (com.google.standin.PixelScan) clearly taller than wide (height > 1.25 x width, so a round face is
// not one; draw a fist with its wrist below it), largest first, at most numHands. Its 21 landmarks,
// in MediaPipe's order (0 wrist, 1-4 thumb, 5-8 index, 9-12 middle, 13-16 ring, 17-20 pinky), in
// 0..1 picture coordinates:
// - the knuckle line is the highest row whose longest skin run spans half the region's width
//   (the palm; fingers drawn apart leave gaps above it); no such row, no hand;
// - the wrist is the centre of the region's bottom row; the region's width is cut into five bands,
//   the thumb's band being the outer one whose highest skin pixel is lower (left on a tie);
// - each tip is its band's highest skin pixel; the middle joints sit 0.3 palm heights (palm height
//   = wrist row - knuckle line) above the knuckle line, the last joints halfway to the tips; the
//   finger knuckles lie on the knuckle line sloping down toward the pinky (by 0.45 of the thumb-to-
//   pinky span, in 0..1 units; the ring knuckle by half that); the thumb's last joint is level with
//   the pinky knuckle, its knuckle 0.3 palm heights lower, its base halfway from the wrist. So a
//   finger reaching well above the palm reads as stretched, a fist (nothing above the knuckles) as
//   curled, and a thumb as out once its tip reaches above the knuckle line by an eighth of the
//   thumb-to-pinky span. Handedness: thumb on the picture's left is "Right", else "Left"; score
//   0.5 + half the share of the region's box that is skin.
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.standin.PixelScan
import com.google.standin.Region
import kotlin.math.abs

class HandLandmarkerResult internal constructor(
    private val marks: List<List<NormalizedLandmark>>, private val hands: List<List<Category>>,
) {
    fun landmarks(): List<List<NormalizedLandmark>> = marks
    fun handedness(): List<List<Category>> = hands
}

class HandLandmarker private constructor(private val options: HandLandmarkerOptions) : AutoCloseable {
    class HandLandmarkerOptions private constructor(
        val baseOptions: BaseOptions, val numHands: Int, val minHandDetectionConfidence: Float,
    ) {
        class Builder internal constructor() {
            private var base: BaseOptions? = null
            private var hands = 1
            private var detect = 0.5f
            fun setBaseOptions(base: BaseOptions) = apply { this.base = base }
            @Suppress("UNUSED_PARAMETER")
            fun setRunningMode(mode: RunningMode) = this
            fun setNumHands(n: Int) = apply { hands = n }
            fun setMinHandDetectionConfidence(v: Float) = apply { detect = v }
            // One still image: there is no presence or tracking across frames to tune.
            @Suppress("UNUSED_PARAMETER") fun setMinHandPresenceConfidence(v: Float) = this
            @Suppress("UNUSED_PARAMETER") fun setMinTrackingConfidence(v: Float) = this
            fun build() = HandLandmarkerOptions(checkNotNull(base) { "BaseOptions are required" }, hands, detect)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    private var closed = false

    fun detect(image: MPImage): HandLandmarkerResult {
        check(!closed) { "HandLandmarker is closed" }
        val found = PixelScan.skin(PixelScan.grid(image.bitmap))
            .filter { it.ch * 4 > it.cw * 5 && 0.5f + it.fill / 2 >= options.minHandDetectionConfidence }
            .mapNotNull { rg -> handOf(rg)?.let { (pts, thumbLeft) -> pts to Category(0.5f + rg.fill / 2, if (thumbLeft) "Right" else "Left") } }
            .take(options.numHands)
        return HandLandmarkerResult(found.map { it.first }, found.map { listOf(it.second) })
    }

    override fun close() { closed = true }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: HandLandmarkerOptions): HandLandmarker {
            val b = options.baseOptions
            require((b.modelAssetBuffer?.capacity() ?: 0) > 0 || !b.modelAssetPath.isNullOrBlank()) { "Empty hand model" }
            return HandLandmarker(options)
        }

        /** The 21 landmarks of a skin region (see the top of this file) and whether its thumb is on the left. */
        internal fun handOf(rg: Region): Pair<List<NormalizedLandmark>, Boolean>? {
            val g = rg.grid; val m = rg.mask; val w = rg.cw
            fun skin(x: Int, y: Int) = m[y * g.w + x]
            fun longestRun(y: Int): Int {
                var best = 0; var run = 0
                for (x in rg.l..rg.r) { run = if (skin(x, y)) run + 1 else 0; if (run > best) best = run }
                return best
            }
            val knuckles = (rg.t..rg.b).firstOrNull { longestRun(it) * 2 >= w } ?: return null
            val palm = maxOf(1, rg.b - knuckles).toFloat()
            val wrist = floatArrayOf((rg.l..rg.r).filter { skin(it, rg.b) }.average().toFloat(), rg.b.toFloat())
            val bands = (0 until 5).map { i -> (rg.l + w * i / 5)..maxOf(rg.l + w * i / 5, rg.l + w * (i + 1) / 5 - 1) }
            val tips = bands.map { band ->
                val y = (rg.t..rg.b).firstOrNull { y -> band.any { skin(it, y) } }
                if (y == null) floatArrayOf((band.first + band.last) / 2f, knuckles.toFloat())
                else floatArrayOf(band.filter { skin(it, y) }.average().toFloat(), y.toFloat())
            }
            val thumbLeft = tips[0][1] >= tips[4][1]
            val order = if (thumbLeft) (0 until 5).toList() else (4 downTo 0).toList()
            val cx = order.map { (bands[it].first + bands[it].last) / 2f }
            val tip = order.map { tips[it] }
            fun mid(a: FloatArray, b: FloatArray) = floatArrayOf((a[0] + b[0]) / 2, (a[1] + b[1]) / 2)
            val k = knuckles.toFloat()
            // The knuckle line's drop toward the pinky: 0.45 of the thumb-to-pinky span, in 0..1 units.
            val drop = 0.45f * abs(cx[4] - cx[0]) * g.h / g.w
            val pts = arrayOfNulls<FloatArray>(21)
            pts[0] = wrist
            pts[3] = floatArrayOf(cx[0], k + drop); pts[4] = tip[0]
            pts[2] = floatArrayOf(cx[0], k + drop + 0.3f * palm); pts[1] = mid(wrist, pts[2]!!)
            for (f in 1..4) {
                val mcp = floatArrayOf(cx[f], k + drop * maxOf(0, f - 2) / 2f)
                val pip = floatArrayOf(cx[f], k - 0.3f * palm)
                pts[4 * f + 1] = mcp; pts[4 * f + 2] = pip; pts[4 * f + 3] = mid(pip, tip[f]); pts[4 * f + 4] = tip[f]
            }
            return pts.map { NormalizedLandmark((it!![0] + 0.5f) / g.w, (it[1] + 0.5f) / g.h) } to thumbLeft
        }
    }
}
