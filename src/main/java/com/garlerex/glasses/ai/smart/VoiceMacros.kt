package com.garlerex.glasses.ai.smart

/**
 * Named sequences of voice intents: one macro runs a whole scene. Macros are
 * ordered [IntentParser.Intent] steps.
 */
object VoiceMacros {

    /**
     * Steps run in list order. Every built-in step is a "macro_step" intent whose arg names the
     * action.
     */
    data class Macro(val id: String, val title: String, val steps: List<IntentParser.Intent>)

    /** Built-in macro for the given id, or null if there is none. */
    fun get(id: String): Macro? = when (id) {
        "bedtime" -> Macro(
            "bedtime", "Bedtime",
            listOf(
                IntentParser.Intent("macro_step", "recap"),
                IntentParser.Intent("macro_step", "meteor_check"),
            ),
        )
        "campcheck" -> Macro(
            "campcheck", "Breaking camp",
            listOf(
                IntentParser.Intent("macro_step", "campsweep"),
                IntentParser.Intent("macro_step", "anomaly_off"),
            ),
        )
        "morning" -> Macro(
            "morning", "Morning routine",
            listOf(
                IntentParser.Intent("macro_step", "briefing"),
                IntentParser.Intent("macro_step", "agenda"),
            ),
        )
        else -> null
    }

    /** Human summary, e.g. "Morning routine: morning briefing → calendar briefing". */
    fun describe(m: Macro): String =
        "${m.title}: " + m.steps.joinToString(" → ") {
            // These labels must track the args used in get(). An unlisted arg is shown raw, so
            // "Bedtime" reads "Bedtime: day recap → meteor check".
            when (it.arg) {
                "briefing" -> "morning briefing"
                "agenda" -> "calendar briefing"
                "recap" -> "day recap"
                "meteor_check" -> "meteor check"
                "campsweep" -> "camp sweep scan"
                "anomaly_off" -> "stand down anomaly watch"
                else -> it.arg
            }
        }
}
