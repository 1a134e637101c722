package com.garlerex.glasses.ai.smart

import com.garlerex.glasses.ai.semantic.SemanticText
import kotlin.math.abs

/**
 * On-device "smart memory" intelligence. All pure functions over
 * embeddings + metadata, so fully testable and zero cloud.
 *
 *  - Duplicate / near-duplicate detection (burst shots)
 *  - Semantic auto-collections (threshold clustering)
 *  - Auto trip naming
 *  - Highlight ranking (story importance)
 *  - Habit prediction ("you usually head out Saturdays")
 *  - Trip readiness score
 */
object SmartMemory {

    data class Item(
        val id: String,
        val kind: String,
        val title: String,
        val vector: FloatArray,
        val takenAt: Long,        // epoch ms
    )

    data class DuplicateGroup(val items: List<Item>, val score: Float)

    /**
     * Greedily group near-duplicate items by cosine to each group's first
     * member ≥ threshold. Returns groups with ≥2 members, largest first;
     * a group's score is its lowest similarity.
     */
    fun findDuplicates(
        items: List<Item>,
        threshold: Float = 0.93f,
        /** Items taken within this window of each other get a slightly lower bar. */
        windowMs: Long = 60_000L,
    ): List<DuplicateGroup> {
        /**
         * Items with an empty vector are dropped, so they never join a group or count toward one.
         */
        val arr = items.filter { it.vector.isNotEmpty() }
        val used = BooleanArray(arr.size)
        val groups = mutableListOf<DuplicateGroup>()
        for (i in arr.indices) {
            if (used[i]) continue
            val group = mutableListOf(arr[i])
            var lowest = 1f
            for (j in i + 1 until arr.size) {
                if (used[j]) continue
                val close = abs(arr[i].takenAt - arr[j].takenAt) <= windowMs
                // Shots within the window face a bar 0.03 lower, e.g. 0.93 becomes 0.90.
                val bar = if (close) threshold - 0.03f else threshold
                val s = SemanticText.cosine(arr[i].vector, arr[j].vector)
                // Each candidate is compared only with the anchor arr[i], never with other
                // members. So the result depends on input order.
                if (s >= bar) { group.add(arr[j]); used[j] = true; lowest = minOf(lowest, s) }
            }
            // The anchor is marked used only when it found a partner, so a lone item stays free to
            // join no later group. Members are listed oldest first.
            if (group.size > 1) { used[i] = true; groups.add(DuplicateGroup(group.sortedBy { it.takenAt }, lowest)) }
        }
        return groups.sortedByDescending { it.items.size }
    }

    data class Collection(val name: String, val items: List<Item>)

    /**
     * Greedy semantic clustering against each cluster's first member →
     * auto-named collections. Names derive from the cluster's dominant
     * title tokens, falling back to the first item's kind.
     */
    fun cluster(items: List<Item>, threshold: Float = 0.78f, minSize: Int = 3): List<Collection> {
        val arr = items.filter { it.vector.isNotEmpty() }
        val clusters = mutableListOf<MutableList<Item>>()
        for (item in arr) {
            var target: MutableList<Item>? = null
            // Starting at 0 with a strict > means a cluster whose first member has cosine ≤ 0 is
            // never picked, and the item starts a new cluster.
            var sim = 0f
            for (c in clusters) {
                // similarity to the cluster's first member
                val s = SemanticText.cosine(item.vector, c.first().vector)
                if (s > sim) { sim = s; target = c }
            }
            if (target != null && sim >= threshold) target.add(item)
            else clusters.add(mutableListOf(item))
        }
        val stop = setOf("the", "a", "an", "of", "on", "in", "at", "my", "with", "and", "photo", "moment", "note")
        return clusters.filter { it.size >= minSize }.map { c ->
            val toks = c.flatMap { it.title.lowercase().split(Regex("[^a-z]+")) }
                .filter { it.length > 2 && it !in stop }
            // Splitting on [^a-z]+ drops digits and non-ASCII letters. On a count tie, the first
            // token met wins. With no usable token, the first item's kind names the collection.
            val top = toks.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: c.first().kind
            val name = top.replaceFirstChar { it.uppercase() }
            Collection("$name days", c.sortedByDescending { it.takenAt })
        }.sortedByDescending { it.items.size }
    }

    /** Auto-name a trip: "Sunset summit push · 2800 m" / "Morning ramble · 3.2 km". */
    fun tripTitle(
        distanceKm: Double, peakAltitudeM: Double?, topLabels: List<String>, startedAt: Long,
    ): String {
        // Calendar.getInstance() uses the device's default time zone, so the same timestamp can
        // give a different part of day elsewhere.
        val hour = java.util.Calendar.getInstance().apply { timeInMillis = startedAt }
            .get(java.util.Calendar.HOUR_OF_DAY)
        val part = when (hour) {
            in 5..11 -> "Morning"; in 12..16 -> "Afternoon"; in 17..21 -> "Sunset"; else -> "Night"
        }
        val subject = topLabels.firstOrNull()?.replaceFirstChar { it.uppercase() }
        val altPhrase = peakAltitudeM?.takeIf { it > 500 }?.let { "summit push · ${"%.0f".format(it)} m" }
        // Altitude above 500 m wins over distance. "%.0f" rounds, so 9.6 km gives "10 km trek";
        // 3.24 km gives "ramble · 3.2 km".
        return when {
            altPhrase != null -> "$part $altPhrase"
            distanceKm >= 8 -> "$part ${"%.0f".format(distanceKm)} km trek"
            distanceKm >= 2 -> "$part ramble · ${"%.1f".format(distanceKm)} km"
            subject != null -> "$part among the $subject"
            else -> "$part out"
        }
    }

    /**
     * Highlight importance 0..1 — what deserves to be in the story. Blends:
     * rarity (low similarity to the rest), distinctive title words and
     * golden hour.
     */
    fun highlightScore(item: Item, all: List<Item>, goldenHours: Set<Int> = setOf(6, 7, 17, 18, 19)): Double {
        // Weights sum to at most 0.35+0.2+0.25+0.2 = 1.0. Golden hour, a keyword and an average
        // similarity of 0.6 give 0.35+0.2+0.25+0.08 = 0.88.
        var s = 0.35
        val hour = java.util.Calendar.getInstance().apply { timeInMillis = item.takenAt }
            .get(java.util.Calendar.HOUR_OF_DAY)
        if (hour in goldenHours) s += 0.2
        val t = item.title.lowercase()
        if (listOf("wildlife", "summit", "sunset", "sunrise", "waterfall", "deer", "eagle", "bear", "ocean", "peak").any { it in t }) s += 0.25
        // The size check counts the item itself if it is in all.
        if (item.vector.isNotEmpty() && all.size > 3) {
            val avgSim = all.filter { it.id != item.id && it.vector.isNotEmpty() }
                .takeIf { it.isNotEmpty() }
                ?.map { SemanticText.cosine(item.vector, it.vector).toDouble() }
                ?.average()
            // rarity: less similar to the rest = more distinctive
            if (avgSim != null) s += (1.0 - avgSim.coerceIn(0.0, 1.0)) * 0.2
        }
        return s.coerceIn(0.0, 1.0)
    }

    /** Habit: which weekday/time you head out from trip history. */
    data class DayBin(val dayOfWeek: Int, val hour: Int)

    fun suggest(tripStarts: List<Long>, nowMs: Long = System.currentTimeMillis()): String? {
        if (tripStarts.size < 3) return null
        val bins = tripStarts.map {
            val c = java.util.Calendar.getInstance().apply { timeInMillis = it }; DayBin(c.get(java.util.Calendar.DAY_OF_WEEK), c.get(java.util.Calendar.HOUR_OF_DAY))
        }
        /**
         * On a weekday count tie, the first weekday met wins.
         */
        val topDow = bins.groupingBy { it.dayOfWeek }.eachCount().maxByOrNull { it.value } ?: return null
        if (topDow.value < 2) return null
        val now = java.util.Calendar.getInstance().apply { timeInMillis = nowMs }
        val dowName = when (topDow.key) {
            java.util.Calendar.SATURDAY -> "Saturday"; java.util.Calendar.MONDAY -> "Monday"
            java.util.Calendar.TUESDAY -> "Tuesday"; java.util.Calendar.WEDNESDAY -> "Wednesday"
            java.util.Calendar.THURSDAY -> "Thursday"; java.util.Calendar.FRIDAY -> "Friday"
            else -> "Sunday"
        }
        /**
         * The average is truncated: hours 9 and 14 give 11.5, then 11, so "morning". Hours 22–4
         * fall under "evening".
         */
        val avgHour = bins.filter { it.dayOfWeek == topDow.key }.map { it.hour }.average().toInt()
        val part = when (avgHour) { in 5..11 -> "morning"; in 12..16 -> "afternoon"; else -> "evening" }
        return if (now.get(java.util.Calendar.DAY_OF_WEEK) == topDow.key) {
            "It's $dowName — you usually head out in the $part. Glasses charged?"
        } else {
            "You usually head out on $dowName ${part}s. Want to plan the next one?"
        }
    }

    /**
     * Readiness 5..99 from trip recency and rhythm: how long since the last
     * trip, plus how many trips in the last two weeks.
     */
    fun readiness(tripStarts: List<Long>, nowMs: Long = System.currentTimeMillis()): Int {
        if (tripStarts.isEmpty()) return 50
        val dayMs = 86400000L
        // Whole days, truncated: 47 hours ago counts as 1 day.
        val ageDays = tripStarts.map { (nowMs - it) / dayMs }.sorted()
        val lastGap = ageDays.first()
        var s = 70
        s -= (minOf(lastGap, 21) * 2).toInt()          // it's been a while → rusty
        val recent14 = ageDays.count { it <= 14 }
        // With the last trip 3 days ago and 2 trips within 14 days, the score is 70−6+8 = 72.
        s += minOf(recent14, 5) * 4                    // active cadence → ready
        return s.coerceIn(5, 99)
    }
}
