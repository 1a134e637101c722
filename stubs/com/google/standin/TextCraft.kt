// Stand-in helper (no Google code): the simple text work behind the ML Kit GenAI stand-ins.
// - reply(prompt): no language model runs here. It quotes the prompt's data lines ("Key: value"
//   lines holding a digit or a quote, not numbered instructions nor "<placeholder>" lines) and fills
//   the answer slots the prompt asks for ("NAME: <...>" lines): the first slot gets the quote,
//   a later slot offering "none" gets "none", any other the quote again, each followed by what the
//   prompt's numbered instruction for that slot asked. Without slots the reply is the quote alone.
//   Every reply says it comes from the stand-in.
// - summary(text): the two sentences whose words recur most in the text, in their order.
// - proofread(text): spacing around punctuation fixed, sentences and a lone "i" capitalised, a final
//   full stop added.
// - rewrite(text): contractions spelled out (and proofread), so the same meaning reads differently.
// - nanoStatus: the GenAI features' status, 3 (available), or 0 (unavailable, as on a phone without
//   Gemini Nano) when the system property vista.nano is "off".
package com.google.standin

internal object TextCraft {
    val nanoStatus: Int get() = if (System.getProperty("vista.nano") == "off") 0 else 3

    private val slot = Regex("""^\s*([A-Z][A-Z_ ]+):\s*<([^>]*)>\s*$""")

    fun reply(prompt: String): String {
        val lines = prompt.lines().map { it.trim() }
        val data = lines.filter { l ->
            Regex("""^[A-Za-z][\w ]{0,24}: ?\S""").containsMatchIn(l) && l.any { it.isDigit() || it == '"' } &&
                '<' !in l && !l.first().isDigit()
        }
        val quote = "(stand-in reply, no language model on this device) " +
            (if (data.isEmpty()) "I was asked: \"${lines.firstOrNull { it.isNotEmpty() }.orEmpty().take(160)}\""
            else "Going by what I was given: " + data.joinToString(" / ").take(400))
        val slots = lines.mapNotNull { slot.find(it) }
        if (slots.isEmpty()) return quote
        return slots.mapIndexed { i, m ->
            val name = m.groupValues[1].trim()
            val asked = lines.firstOrNull { Regex("""^\d+\.\s*$name:""").containsMatchIn(it) }?.substringAfter("$name:")?.trim()
            val value = if (i > 0 && Regex("""\bnone\b""").containsMatchIn(m.groupValues[2])) "none"
                else quote + (asked?.let { " (asked for: $it)" } ?: "")
            "$name: $value"
        }.joinToString("\n")
    }

    fun sentences(text: String): List<String> =
        text.trim().split(Regex("""(?<=[.!?])\s+""")).map { it.trim() }.filter { it.isNotEmpty() }

    fun summary(text: String): String {
        val sents = sentences(text)
        if (sents.size <= 2) return sents.joinToString(" ")
        val words = { s: String -> Regex("""[a-z']{4,}""").findAll(s.lowercase()).map { it.value }.toList() }
        val freq = words(text).groupingBy { it }.eachCount()
        val best = sents.indices.sortedByDescending { i -> words(sents[i]).sumOf { freq[it] ?: 0 } }.take(2).sorted()
        return best.joinToString(" ") { sents[it] }
    }

    fun proofread(text: String): String {
        var t = text.trim().replace(Regex("""\s+"""), " ")
            .replace(Regex("""\s+([,.;:!?])"""), "$1")
            .replace(Regex("""([,;:!?])(?=[A-Za-z])|(\.)(?=(?!(?:com|org|net|io|gov|edu)\b)[A-Za-z][a-z])"""), "$1$2 ")
            .replace(Regex("""\bi\b"""), "I")
        t = Regex("""(^|[.!?]\s+)([a-z])""").replace(t) { it.groupValues[1] + it.groupValues[2].uppercase() }
        return if (t.isEmpty() || t.last() in ".!?") t else "$t."
    }

    private val longForms = mapOf(
        "don't" to "do not", "doesn't" to "does not", "can't" to "cannot", "won't" to "will not",
        "isn't" to "is not", "aren't" to "are not", "it's" to "it is", "i'm" to "I am", "you're" to "you are",
        "we're" to "we are", "they're" to "they are", "that's" to "that is", "there's" to "there is",
        "let's" to "let us", "i've" to "I have", "didn't" to "did not", "wasn't" to "was not", "i'll" to "I will",
    )

    fun rewrite(text: String): String = proofread(
        Regex("""\b[A-Za-z]+'[a-z]+\b""").replace(text) { m ->
            val long = longForms[m.value.lowercase()] ?: return@replace m.value
            if (m.value[0].isUpperCase()) long.replaceFirstChar { it.uppercase() } else long
        },
    )
}
