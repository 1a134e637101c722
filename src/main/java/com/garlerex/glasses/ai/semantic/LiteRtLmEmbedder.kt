package com.garlerex.glasses.ai.semantic

import com.google.ai.edge.litertlm.EmbeddingEngine
import com.google.ai.edge.litertlm.EmbeddingEngineConfig
import com.google.ai.edge.litertlm.EmbeddingOptions
import com.google.ai.edge.litertlm.InputData
import java.io.File

/**
 * LiteRT-LM implementation of [TextEmbedder]. Each engine call is serialized by [lock].
 *
 * Every load + every call is wrapped: a load failure or runtime error must never take the process
 * down. On any failure this reports [ready] = false / returns null.
 */
class LiteRtLmEmbedder(modelFile: File) : TextEmbedder {

    private val lock = Any()

    /**
     * Any exception while constructing or initializing leaves the engine null, which makes ready
     * false.
     */
    private val engine: EmbeddingEngine? = runCatching {
        EmbeddingEngine(EmbeddingEngineConfig(modelFile.absolutePath)).also { it.initialize() }
    }.getOrNull()

    /** Options shared by every embedding call. */
    private val options = EmbeddingOptions(true, true, SemanticText.EMBED_DIM, null)

    override val ready: Boolean get() = engine != null

    /** Embed one string with the given (already-formatted) prefix. Returns null on any failure. */
    private fun embedRaw(prefixed: String): FloatArray? {
        val e = engine ?: return null
        return runCatching {
            synchronized(lock) {
                val resp = e.computeEmbedding(listOf(InputData.Text(prefixed)), options)
                // Single and batch results both pass through truncate, so vectors from the two
                // paths have the same shape.
                SemanticText.truncate(resp.embedding)
            }
        }.getOrNull()
    }

    /**
     * Blank input returns null without calling the engine.
     */
    override fun embedQuery(text: String) =
        if (text.isBlank()) null else embedRaw(SemanticText.queryText(text))

    override fun embedDocument(title: String?, text: String) =
        if (text.isBlank()) null else embedRaw(SemanticText.documentText(title, text))

    override fun embedDocuments(items: List<Pair<String, String>>): List<FloatArray?> {
        // Returns one null per item so results stay index-aligned with the inputs.
        val e = engine ?: return List(items.size) { null }
        if (items.isEmpty()) return emptyList()
        // Try one batch call first; if it fails for any reason, fall back to embedding each
        // document separately so indexing still completes.
        return runCatching {
            val inputs = items.map { (title, text) ->
                listOf(InputData.Text(SemanticText.documentText(title, text)))
            }
            synchronized(lock) {
                e.computeEmbeddingBatch(inputs, options).map { SemanticText.truncate(it.embedding) }
            }
        }.getOrElse {
            // In the per-item fallback, a blank or failed item becomes null while the others still
            // succeed, and the list keeps the order of items.
            items.map { (title, text) -> if (text.isBlank()) null else embedRaw(SemanticText.documentText(title, text)) }
        }
    }

    override fun close() {
        // Taking the lock means close waits for any in-flight call instead of freeing the engine
        // under it.
        runCatching { synchronized(lock) { engine?.close() } }
    }
}
