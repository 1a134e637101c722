package com.garlerex.glasses.ai.smart

/**
 * Suggests quick reply chips for a conversation context from a lightweight
 * template layer, plus a prompt for generating contextual replies with a model.
 */
object SmartReplies {

    /**
     * Any context not listed here falls back to "general". Because that fallback uses getValue,
     * removing the "general" key makes forContext throw. Keys match case-sensitively.
     */
    private val templates: Map<String, List<String>> = mapOf(
        "broadcast" to listOf("🔥 Looking amazing!", "Wish I was there!", "What a view 😍"),
        "safety" to listOf("I'm OK 👍", "All good here", "On my way back"),
        "comedy" to listOf("😂", "I'm crying", "Do another one"),
        "general" to listOf("Nice!", "Thanks!", "Got it 👍")
    )

    /** Quick replies for a conversation context ("broadcast" | "safety" | "comedy" | "general"). */
    fun forContext(context: String): List<String> =
        templates[context] ?: templates.getValue("general")

    /**
     * Prompt for a model to generate short, contextual chips instead of the
     * generic templates.
     */
    fun nanoPrompt(recentText: String): String =
        "Suggest 3 very short chat replies (under 6 words each) to this message. " +
            "Reply with just the 3 suggestions, one per line. Message: \"$recentText\""
}
