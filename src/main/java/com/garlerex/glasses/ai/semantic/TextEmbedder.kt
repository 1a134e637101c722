package com.garlerex.glasses.ai.semantic

import java.io.Closeable

/**
 * Text embedding; vectors are compared by cosine similarity.
 */
interface TextEmbedder : Closeable {
    val ready: Boolean

    /** Embed a search QUERY. */
    fun embedQuery(text: String): FloatArray?

    /** Embed a single DOCUMENT from its title and text. */
    fun embedDocument(title: String?, text: String): FloatArray?

    /** Batch embed (title, text) documents (same order as input). */
    fun embedDocuments(items: List<Pair<String, String>>): List<FloatArray?>
}
