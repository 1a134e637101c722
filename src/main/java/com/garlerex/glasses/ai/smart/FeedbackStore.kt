/*
 * Keeps per-lens up and down vote counts in one small JSON file under the given directory. record
 * reads the whole map through load, bumps one counter and rewrites the entire file, while load
 * parses it back with a regex and returns an empty map when the file is missing or unreadable.
 */
package com.garlerex.glasses.ai.smart

import java.io.File

/**
 * Per-lens thumbs-up/down counts.
 * Stored as a tiny JSON file.
 */
class FeedbackStore(dir: File) {
    private val file = File(dir, "lens_feedback.json")

    fun record(lensId: String, up: Boolean) {
        runCatching {
            val all = load().toMutableMap()
            val c = all[lensId] ?: Counts()
            // A lens seen for the first time starts at 0/0, so its first up vote stores [1,0].
            all[lensId] = if (up) c.copy(up = c.up + 1) else c.copy(down = c.down + 1)
            val sb = StringBuilder("{")
            all.entries.forEachIndexed { i, (k, v) ->
                if (i > 0) sb.append(",")
                // Each entry is written as "key":[up,down], the exact shape the regex in load
                // reads back.
                sb.append("\"").append(k).append("\":[").append(v.up).append(",").append(v.down).append("]")
            }
            sb.append("}")
            file.parentFile?.mkdirs()
            file.writeText(sb.toString())
        }
    }

    fun load(): Map<String, Counts> = runCatching {
        if (!file.isFile) return@runCatching emptyMap()
        val out = LinkedHashMap<String, Counts>()
        val re = Regex("\"([^\"]+)\":\\[(\\d+),(\\d+)\\]")
        re.findAll(file.readText()).forEach {
            out[it.groupValues[1]] = Counts(it.groupValues[2].toInt(), it.groupValues[3].toInt())
        }
        out
    }.getOrDefault(emptyMap())

    data class Counts(val up: Int = 0, val down: Int = 0)
}
