/*
 * Turns a spoken or typed request into an Intent with an action name, an optional text argument
 * and a duration in minutes. parse lowercases the input and tries patterns in a fixed priority:
 * reminder, timer, photo capture, memory search, note, then keyword macros, and the first match
 * returns. Unmatched input yields action none carrying the trimmed original text. describe maps an
 * Intent back to a display sentence.
 */
package com.garlerex.glasses.ai.smart

/**
 * Natural-language -> structured glasses action. Parsed offline with regexes;
 * free-form text falls through to `none`.
 */
object IntentParser {

    /**
     * minutes stays 0 when no duration applies, and describe relies on that to tell a timed
     * reminder from an untimed one.
     */
    data class Intent(val action: String, val arg: String = "", val minutes: Int = 0)

    // "remind me to X in 30 minutes"
    private val remindRe = Regex("""\bremind me to (.+)""")
    private val timerRe = Regex("""\b(?:timer|countdown)(?:\s+for)?\s+(\d+)\s*(min(?:ute)?s?|h(?:ou)?rs?|sec(?:ond)?s?)\b""")
    private val inRe = Regex("""\bin\s+(\d+)\s*(min(?:ute)?s?|h(?:ou)?rs?)\b""")
    private val searchRe = Regex("""\b(?:search|find|look for|show me)\s+(?:my\s+)?memories?\s+(?:of|for)?\s*(.+)""")
    private val noteRe = Regex("""\b(?:note|jot down|remember)(?: that|:)?\s+(.+)""")
    private val captureRe = Regex("""\b(?:take|capture|snap)\s+(?:a\s+)?(?:photo|picture|shot)\b""")

    fun parse(text: String): Intent {
        val t = text.trim().lowercase()
        if (t.isEmpty()) return Intent("none")

        // Reminder
        remindRe.find(t)?.let { m ->
            val rest = m.groupValues[1].trim()
            // The lazy first group splits at the earliest "in N unit", so "call mom in 2 hours"
            // gives arg "call mom" and 120 minutes.
            val inM = Regex("""(.+?)\s+in\s+(\d+)\s*(min(?:ute)?s?|h(?:ou)?rs?)""").find(rest)
            return if (inM != null) {
                val n = inM.groupValues[2].toIntOrNull() ?: 0
                val mins = if (inM.groupValues[3].startsWith("h")) n * 60 else n
                // Clamped to 1..1440, so "in 0 min" becomes 1 and "in 30 hours" becomes 1440.
                Intent("remind", inM.groupValues[1].trim(), mins.coerceIn(1, 24 * 60))
            } else {
                Intent("remind", rest) // no time given
            }
        }
        // Timer (front or back time phrase)
        for (re in listOf(timerRe, inRe)) {
            // A bare "in 20 minutes" inside a note or a memory search is part of that text.
            if (re === inRe && (searchRe.containsMatchIn(t) || noteRe.containsMatchIn(t))) continue
            re.find(t)?.let { m ->
                val n = m.groupValues[1].toIntOrNull() ?: 0
                val unit = m.groupValues[2]
                val mins = when {
                    unit.startsWith("h") -> n * 60
                    // Seconds round down to whole minutes but never below 1, so "timer 90 seconds"
                    // gives 1.
                    unit.startsWith("s") -> (n / 60).coerceAtLeast(1)
                    else -> n
                }
                return Intent("timer", minutes = mins.coerceIn(1, 24 * 60))
            }
        }
        /**
         * Capture is checked before search and note, so "remember to take a photo" becomes
         * capture, not a note.
         */
        if (captureRe.containsMatchIn(t)) return Intent("capture")
        searchRe.find(t)?.let { m -> val q = m.groupValues[1].trim(); if (q.isNotEmpty()) return Intent("search", q) }
        noteRe.find(t)?.let { m -> val q = m.groupValues[1].trim(); if (q.isNotEmpty()) return Intent("note", q) }
        // Macros
        if (t.contains("morning routine")) return Intent("macro", "morning")
        if (t.contains("leaving camp") || t.contains("breaking camp")) return Intent("macro", "campcheck")
        if (t.contains("bed time") || t.contains("bedtime")) return Intent("macro", "bedtime")

        /**
         * Keeps the original casing, unlike the lowercased t used for matching.
         */
        return Intent("none", text.trim())
    }

    /** Human-readable label for an intent. */
    fun describe(i: Intent): String = when (i.action) {
        "remind" -> if (i.minutes > 0) "Remind you \"${i.arg}\" in ${i.minutes} min" else "Save reminder: ${i.arg}"
        "search" -> "Search memories for \"${i.arg}\""
        "note" -> "Save note: ${i.arg}"
        "macro" -> "Run the \"${i.arg}\" routine"
        "timer" -> "Start a ${i.minutes}-minute timer"
        "capture" -> "Capture a photo from your glasses"
        else -> "Ask the AI"
    }
}
