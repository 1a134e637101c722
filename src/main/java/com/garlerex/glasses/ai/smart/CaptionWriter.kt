package com.garlerex.glasses.ai.smart

/** Turns what Vista saw into a share caption (templates +
 *  optional one-line LLM polish, never required). */
object CaptionWriter {
    fun fromLabels(labels: List<String>, location: String = "", lensAnswer: String = ""): String {
        // Keeps the first occurrence of each label, in input order, at most three.
        val top = labels.distinct().take(3)
        val base = when {
            top.isNotEmpty() -> "Spotted: ${top.joinToString(", ")}."
            // The lens answer is used only when there are no labels. "Cafe. Open late." becomes
            // "Cafe".
            lensAnswer.isNotBlank() -> lensAnswer.split(".").firstOrNull()?.trim() ?: ""
            else -> "Out seeing the world through my glasses."
        }
        val loc = if (location.isNotBlank()) " 📍 $location" else ""
        return "$base$loc #VISTA"
    }

    /** Prompt for an optional polish pass (caller decides). */
    fun polishPrompt(caption: String): String =
        "Rewrite this photo caption to be punchier and fun, under 140 characters, " +
        "keeping any location tag and #VISTA hashtag. Caption: \"$caption\""
}
