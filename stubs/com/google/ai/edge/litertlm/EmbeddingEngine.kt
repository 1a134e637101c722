// Stand-in for LiteRT-LM's embedding engine (the runtime and its model can't be had here):
// initialize() checks that the model file exists and is not empty; a text is embedded as a hashed
// bag of its lower-cased words (field names, a word right before ':', are skipped; the optional
// prefix is embedded with the text): each word adds 1 (sign by a second hash) to one of outputSize
// slots chosen by its hash, and the vector is scaled to length 1 when asked. Texts that share words
// come out similar (lexical, not semantic, similarity). With truncate, only the first 512 words count.
package com.google.ai.edge.litertlm

import java.io.File
import kotlin.math.sqrt

class EmbeddingEngineConfig(val modelPath: String)

class EmbeddingOptions(val normalize: Boolean, val truncate: Boolean, val outputSize: Int, val prefix: String?)

sealed class InputData {
    class Text(val text: String) : InputData()
}

class EmbeddingResult internal constructor(val embedding: FloatArray)

class EmbeddingEngine(private val config: EmbeddingEngineConfig) : AutoCloseable {
    private var ready = false

    fun initialize() {
        val f = File(config.modelPath)
        require(f.isFile && f.length() > 0) { "Embedding model not found: ${config.modelPath}" }
        ready = true
    }

    fun computeEmbedding(inputs: List<InputData>, options: EmbeddingOptions): EmbeddingResult {
        check(ready) { "EmbeddingEngine is not initialized" }
        require(options.outputSize > 0) { "outputSize must be positive" }
        val text = listOfNotNull(options.prefix) + inputs.map { (it as InputData.Text).text }
        val words = text.flatMap { t ->
            Regex("""[\p{L}\p{N}']+(\s*:)?""").findAll(t.lowercase()).filter { !it.value.endsWith(":") }.map { it.value }.toList()
        }.let { if (options.truncate) it.take(512) else it }
        val v = FloatArray(options.outputSize)
        for (w in words) {
            val h = w.hashCode()
            v[Math.floorMod(h, options.outputSize)] += if ((h * 31 + 17).ushr(16) and 1 == 0) 1f else -1f
        }
        if (options.normalize) {
            val n = sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
            if (n > 0f) for (i in v.indices) v[i] /= n
        }
        return EmbeddingResult(v)
    }

    fun computeEmbeddingBatch(inputs: List<List<InputData>>, options: EmbeddingOptions): List<EmbeddingResult> =
        inputs.map { computeEmbedding(it, options) }

    override fun close() { ready = false }
}
