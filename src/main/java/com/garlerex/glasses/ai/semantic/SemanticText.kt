package com.garlerex.glasses.ai.semantic

/** Pure text-embedding math — testable without any model. */
object SemanticText {
    const val EMBED_DIM = 256

    /**
     * Documents are embedded as "title: <name> | text: <content>"; a missing
     * or blank title becomes "none". Queries use the matching
     * "task: search result | query: ..." prefix.
     */
    fun documentText(title: String?, text: String): String {
        val t = title?.trim()?.takeIf { it.isNotEmpty() } ?: "none"
        return "title: $t | text: ${text.trim()}"
    }

    fun queryText(query: String): String = "task: search result | query: ${query.trim()}"

    /** Keeps only the first [dims] components; shorter vectors are returned as-is. */
    fun truncate(vec: FloatArray, dims: Int = EMBED_DIM): FloatArray {
        // Returns the same array, not a copy, when no truncation is needed.
        if (vec.size <= dims) return vec
        return vec.copyOf(dims)
    }

    fun cosine(a: FloatArray, b: FloatArray): Float {
        // Vectors of different lengths are compared over their shared leading components only.
        val n = minOf(a.size, b.size)
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in 0 until n) {
            val x = a[i].toDouble()
            val y = b[i].toDouble()
            dot += x * y
            na += x * x
            nb += y * y
        }
        // An all-zero vector scores 0 rather than dividing by zero into NaN.
        if (na <= 0.0 || nb <= 0.0) return 0f
        // Clamp absorbs rounding that could push the ratio slightly past ±1.
        return (dot / (Math.sqrt(na) * Math.sqrt(nb))).toFloat().coerceIn(-1f, 1f)
    }

    /** A candidate id with its cosine score. */
    data class Scored(val id: String, val score: Float)

    /** Rank candidates by cosine; returns (id, score) descending. */
    fun rank(query: FloatArray, candidates: List<Pair<String, FloatArray>>, topK: Int = 20): List<Scored> =
        candidates.map { (id, vec) -> Scored(id, cosine(query, vec)) }
            .sortedByDescending { it.score }
            .take(topK.coerceAtLeast(1))
}
