/*
 * Supplies suggested follow-up questions for a lens id, falling back to a generic trio when the id
 * has no entry in byLens.
 */
package com.garlerex.glasses.ai.smart

/** Context-aware "ask next" chips per lens. */
object FollowUps {
    private val generic = listOf("Tell me more", "What should I do next?", "Anything I should watch out for?")

    /**
     * Each list holds three prompts, and the keys are matched verbatim against the lensId passed
     * to forLens.
     */
    private val byLens: Map<String, List<String>> = mapOf(
        "naturalist" to listOf("Is it edible?", "Is it dangerous?", "What lives around here?"),
        "nightsky" to listOf("What rises next?", "Best direction to look?", "Any planets tonight?"),
        "signs" to listOf("Read it again slower", "What does that symbol mean?", "Is there a fine for ignoring it?"),
        "fish" to listOf("Legal size here?", "Good to eat?", "What bait works?"),
        "cooking" to listOf("How long until done?", "What temperature?", "What's the next step?"),
        "plant" to listOf("How often should I water?", "Does it need more light?", "What soil is best?"),
        "firstaid" to listOf("When should I call 911?", "What should I NOT do?", "How do I keep it clean?"),
        "recipe" to listOf("Make it vegetarian", "What about dessert?", "How long does it take?"),
        "dashboard" to listOf("Can I keep driving?", "How urgent is this?", "What will the repair cost?"),
    )

    /**
     * The lookup is exact and case-sensitive, so "Fish" gets the generic list rather than the fish
     * list.
     */
    fun forLens(lensId: String): List<String> = byLens[lensId] ?: generic
}
