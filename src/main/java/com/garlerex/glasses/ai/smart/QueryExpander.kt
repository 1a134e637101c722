package com.garlerex.glasses.ai.smart

/**
 * Expands a search query with synonyms and related terms before embedding, so
 * searching "dog" also matches "puppy"; "beach" matches "shore"/"coast". Uses a
 * small curated synonym map for common everyday objects/moods; a query with no
 * matches comes back trimmed but otherwise unchanged.
 */
object QueryExpander {

    // Curated synonym groups — each key expands to its listed synonyms.
    private val synonyms: Map<String, List<String>> = mapOf(
        "sunset" to listOf("dusk", "golden hour", "evening sky"),
        "sunrise" to listOf("dawn", "morning light"),
        "dog" to listOf("puppy", "pet"),
        "cat" to listOf("kitten", "pet"),
        "car" to listOf("vehicle", "auto"),
        "food" to listOf("meal", "dinner", "lunch", "restaurant"),
        "mountain" to listOf("peak", "summit", "ridge"),
        "beach" to listOf("ocean", "sea", "shore", "coast"),
        "keys" to listOf("keychain"),
        "funny" to listOf("laugh", "comedy", "silly"),
        "hike" to listOf("trail", "trek", "walk"),
        "camp" to listOf("tent", "campsite"),
        "snow" to listOf("winter", "powder"),
        "city" to listOf("downtown", "urban", "street")
    )

    /** Returns the trimmed query with matched synonyms appended (deduped). */
    fun expand(query: String): String {
        // Tokens are lowercased so synonym lookup ignores case, but the returned query keeps its
        // original casing.
        val base = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        // For example, "Dog cat" gives "Dog cat puppy pet kitten". The shared "pet" appears once
        // because of distinct(), and synonyms already typed in the query are skipped.
        val extra = base.flatMap { synonyms[it] ?: emptyList() }
            .filter { it !in base }
            .distinct()
        return if (extra.isEmpty()) query.trim() else (query.trim() + " " + extra.joinToString(" ")).trim()
    }
}
