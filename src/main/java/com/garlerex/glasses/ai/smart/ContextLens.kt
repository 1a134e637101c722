/*
 * Builds a context record from the device clock, an optional home-location string and a motion
 * flag, then renders it as one bracketed prompt line. now() creates the Ctx that prefix() reads;
 * prefix() adds the part of day, any locale hint and, unless language is "auto", an
 * answer-language instruction.
 */
package com.garlerex.glasses.ai.smart

import java.util.Calendar

/** Derives context signals from time + rough location + language
 *  so lenses can be conditioned. */
object ContextLens {
    data class Ctx(val hour: Int, val dayName: String, val localeHint: String = "", val movingFast: Boolean = false)

    fun now(movingFast: Boolean = false, homeLatLng: String = ""): Ctx {
        val c = Calendar.getInstance()
        val dow = when (c.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "Monday"; Calendar.TUESDAY -> "Tuesday"; Calendar.WEDNESDAY -> "Wednesday"
            Calendar.THURSDAY -> "Thursday"; Calendar.FRIDAY -> "Friday"; Calendar.SATURDAY -> "Saturday"
            else -> "Sunday"
        }
        /**
         * The coordinates are not stored; any non-blank value only sets the hint "near home base".
         */
        return Ctx(c.get(Calendar.HOUR_OF_DAY), dow, if (homeLatLng.isNotBlank()) "near home base" else "", movingFast)
    }

    /** One short line a lens can prepend to its prompt. */
    fun prefix(ctx: Ctx, language: String = "auto"): String {
        // Hours 22–23 and 0–4 fall through to "night", so hour 23 gives "[Context: Friday
        // night.]".
        val part = when (ctx.hour) { in 5..11 -> "morning"; in 12..16 -> "afternoon"; in 17..21 -> "evening"; else -> "night" }
        val lang = if (language != "auto") " Answer in $language." else ""
        val loc = if (ctx.localeHint.isNotBlank()) " (${ctx.localeHint})" else ""
        return "[Context: ${ctx.dayName} $part$loc.]$lang "
    }
}
