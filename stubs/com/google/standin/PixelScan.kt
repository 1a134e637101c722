// Stand-in helper (no Google code): the plain pixel analysis behind the ML Kit vision and MediaPipe
// stand-ins. A picture is sampled on a grid of at most 160 cells on its long side. Colours are named
// from hue/saturation/value; "skin" is the usual RGB skin-tone rule (R>95, G>40, B>20, R>G, R>B,
// |R-G|>15, max-min>15). Objects are the 4-connected regions whose colour differs from the border's
// commonest colour; skin regions are the 4-connected skin cells. Regions under 0.5 % (objects) or
// 1 % (skin) of the grid are ignored. Everything is computed from the pixels; nothing is fixed.
package com.google.standin

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal class Grid(val px: IntArray, val w: Int, val h: Int, val srcW: Int, val srcH: Int) {
    /** Grid cells [l..r] x [t..b] (inclusive) as a pixel Rect of the source picture. */
    fun toPixels(l: Int, t: Int, r: Int, b: Int) =
        Rect(l * srcW / w, t * srcH / h, (r + 1) * srcW / w, (b + 1) * srcH / h)
}

/** A connected set of grid cells with its inclusive grid bounds. */
internal class Region(val grid: Grid, val cells: IntArray) {
    val l = cells.minOf { it % grid.w }; val r = cells.maxOf { it % grid.w }
    val t = cells.minOf { it / grid.w }; val b = cells.maxOf { it / grid.w }
    val cw get() = r - l + 1
    val ch get() = b - t + 1
    val fill get() = cells.size.toFloat() / (cw * ch)
    /** About as wide as tall and filling at least half its box: a face's shape. */
    val faceShaped get() = cw.toFloat() / ch in 0.7f..1.4f && fill >= 0.5f
    val rect: Rect get() = grid.toPixels(l, t, r, b)
    val mask: BooleanArray by lazy { BooleanArray(grid.w * grid.h).also { m -> cells.forEach { m[it] = true } } }

    /** The commonest colour name inside the region and its share of the region. */
    val colour: Pair<String, Float> by lazy {
        cells.asList().groupingBy { PixelScan.colourName(grid.px[it]) }.eachCount().maxBy { it.value }
            .let { it.key to it.value.toFloat() / cells.size }
    }
}

internal object PixelScan {
    fun grid(src: Bitmap, maxSide: Int = 160): Grid {
        val side = max(src.width, src.height)
        val gw = if (side <= maxSide) src.width else max(1, src.width * maxSide / side)
        val gh = if (side <= maxSide) src.height else max(1, src.height * maxSide / side)
        val small = if (gw == src.width && gh == src.height) src else Bitmap.createScaledBitmap(src, gw, gh, false)
        val px = IntArray(gw * gh)
        small.getPixels(px, 0, gw, 0, 0, gw, gh)
        if (small !== src) small.recycle()
        return Grid(px, gw, gh, src.width, src.height)
    }

    fun colourName(c: Int): String {
        val r = (c shr 16 and 255) / 255f; val g = (c shr 8 and 255) / 255f; val b = (c and 255) / 255f
        val hi = max(r, max(g, b)); val lo = min(r, min(g, b)); val d = hi - lo
        val s = if (hi == 0f) 0f else d / hi
        if (hi < 0.22f) return "black"
        if (s < 0.18f) return if (hi > 0.8f) "white" else "gray"
        var hue = when (hi) { r -> 60f * ((g - b) / d); g -> 60f * ((b - r) / d + 2); else -> 60f * ((r - g) / d + 4) }
        if (hue < 0) hue += 360f
        return when {
            hue < 15 || hue >= 345 -> "red"
            hue < 45 -> if (hi < 0.6f) "brown" else "orange"
            hue < 70 -> "yellow"
            hue < 165 -> "green"
            hue < 200 -> "teal"
            hue < 260 -> "blue"
            hue < 290 -> "purple"
            else -> "pink"
        }
    }

    fun isSkin(c: Int): Boolean {
        val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
        return r > 95 && g > 40 && b > 20 && r > g && r > b && abs(r - g) > 15 && max(r, max(g, b)) - min(r, min(g, b)) > 15
    }

    /** Share of the grid taken by each colour name, largest first. */
    fun colourShares(g: Grid): List<Pair<String, Float>> =
        g.px.groupBy { colourName(it) }.map { it.key to it.value.size.toFloat() / g.px.size }.sortedByDescending { it.second }

    /** Regions whose colour is more than 64 RGB units from the border's commonest colour, largest first. */
    fun objects(g: Grid): List<Region> {
        val border = (0 until g.w).flatMap { listOf(it, (g.h - 1) * g.w + it) } +
            (0 until g.h).flatMap { listOf(it * g.w, it * g.w + g.w - 1) }
        val bucket = border.groupBy { g.px[it] shr 5 and 0x070707 }.maxBy { it.value.size }.value
        val mean = IntArray(3) { ch -> bucket.sumOf { g.px[it] shr (16 - 8 * ch) and 255 } / bucket.size }
        val mask = BooleanArray(g.px.size) { i ->
            val c = g.px[i]
            val d = IntArray(3) { ch -> (c shr (16 - 8 * ch) and 255) - mean[ch] }
            sqrt((d[0] * d[0] + d[1] * d[1] + d[2] * d[2]).toDouble()) > 64
        }
        return components(g, mask, max(4, g.px.size / 200))
    }

    /** Skin-tone regions, largest first. */
    fun skin(g: Grid): List<Region> = components(g, BooleanArray(g.px.size) { isSkin(g.px[it]) }, max(4, g.px.size / 100))

    private fun components(g: Grid, mask: BooleanArray, minCells: Int): List<Region> {
        val seen = BooleanArray(mask.size); val out = ArrayList<Region>()
        for (start in mask.indices) {
            if (!mask[start] || seen[start]) continue
            val cells = ArrayList<Int>(); val stack = ArrayDeque(listOf(start)); seen[start] = true
            while (stack.isNotEmpty()) {
                val i = stack.removeLast(); cells += i
                val x = i % g.w; val y = i / g.w
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    if (nx < 0 || ny < 0 || nx >= g.w || ny >= g.h) continue
                    val n = ny * g.w + nx
                    if (mask[n] && !seen[n]) { seen[n] = true; stack.addLast(n) }
                }
            }
            if (cells.size >= minCells) out += Region(g, cells.toIntArray())
        }
        return out.sortedByDescending { it.cells.size }
    }

    /** A word for an object region: its colour plus a shape noun ("face"/"hand" for skin regions). */
    fun objectWord(rg: Region): String {
        val aspect = rg.cw.toFloat() / rg.ch
        val skin = rg.cells.count { isSkin(rg.grid.px[it]) } * 2 > rg.cells.size
        if (skin && rg.faceShaped) return "face"
        if (skin && aspect < 1f) return "hand"
        val noun = when {
            rg.fill >= 0.88f -> if (max(aspect, 1 / aspect) >= 3f) "bar" else "box"
            rg.fill >= 0.65f && aspect in 0.8f..1.25f -> "ball"
            else -> "shape"
        }
        return "${rg.colour.first} $noun"
    }
}
