package com.garlerex.glasses.ai.smart

import com.garlerex.glasses.ai.semantic.SemanticText

/**
 * Answers a question using ONLY the user's own journal: embed the question
 * (expanded via QueryExpander for better recall), rank the entries by cosine
 * similarity, and pull the best matches out as the "draft". The source entry ids
 * are returned alongside it as evidence.
 *
 * Falls back to a simple keyword overlap when the question has no vector. The
 * embedder is injected by the caller.
 */
object JournalQA {

    data class Doc(val id: String, val text: String, val vector: FloatArray, val takenAt: Long)
    data class Answer(val text: String, val sources: List<String>)   // draft + supporting entry ids

    /**
     * @param embed converts text → vector. A null/empty result or a thrown
     *              exception falls back to keyword match.
     */
    fun answer(
        question: String,
        docs: List<Doc>,
        embed: (String) -> FloatArray?,
    ): Answer {
        val q = question.trim()
        if (q.isEmpty() || docs.isEmpty()) return Answer("I don't have any journal entries to answer from yet.", emptyList())

        val expanded = QueryExpander.expand(q)
        /**
         * Any Exception from the embedder becomes null, which sends ranking to the keyword
         * fallback below instead of failing the question.
         */
        val qVec = try { embed(expanded) } catch (_: Exception) { null }

        val ranked: List<Pair<Doc, Double>> =
            if (qVec != null && qVec.isNotEmpty()) {
                docs.map { it to SemanticText.cosine(qVec, it.vector).toDouble() }
                    .sortedByDescending { it.second }
            } else {
                // Tokens of two characters or fewer are dropped. Each remaining token scores 1 per
                // doc whose lowercased text contains it as a substring, so repeated tokens count
                // again.
                val words = expanded.lowercase().split(Regex("\\s+")).filter { it.length > 2 }
                docs.map { d ->
                    val body = d.text.lowercase()
                    val s = words.count { w -> body.contains(w) }.toDouble()
                    d to s
                }.sortedByDescending { it.second }
            }

        /**
         * One cutoff serves both scales. A cosine must exceed 0.05, while a keyword score needs at
         * least one hit (1.0). At most three entries survive.
         */
        val top = ranked.take(3).filter { it.second > 0.05 }
        if (top.isEmpty()) {
            return Answer("Nothing in your journal matches \"$q\" — try different words.", emptyList())
        }
        val draft = buildString {
            append("From your journal:\n")
            for ((d, _) in top) {
                // The 160-character cut happens before whitespace collapses, so a snippet can end
                // up shorter than 160.
                val snippet = d.text.take(160).replace(Regex("\\s+"), " ")
                append("• ").append(snippet).append("\n")
            }
        }.trim()
        return Answer(draft, top.map { it.first.id })
    }

    /** Prompt asking the model to phrase the answer warmly (from ONLY the draft). */
    fun polishPrompt(question: String, draft: String): String =
        "Answer this question about the user's own journal in 2-3 friendly sentences, " +
            "using ONLY the facts in the draft below. If the draft doesn't contain the " +
            "answer, say so honestly. Question: \"$question\"\nDraft:\n$draft"
}
