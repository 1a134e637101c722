// Stand-in for ML Kit GenAI proofreading (Gemini Nano via AICore can't be had here): available
// (status 3; unavailable, 0, with vista.nano=off); the one suggestion is the input with its spacing
// around punctuation fixed, sentences and a lone "i" capitalised and a final full stop added
// (com.google.standin.TextCraft).
package com.google.mlkit.genai.proofreading

import android.content.Context
import com.google.standin.TextCraft
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class ProofreaderOptions private constructor() {
    class Builder internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = ProofreaderOptions()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}

class ProofreadingRequest private constructor(val text: String) {
    class Builder internal constructor(private val text: String) {
        fun build() = ProofreadingRequest(text)
    }

    companion object {
        @JvmStatic fun builder(text: String) = Builder(text)
    }
}

class ProofreadingSuggestion internal constructor(val text: String)

class ProofreadingResult internal constructor(val results: List<ProofreadingSuggestion>)

class Proofreader internal constructor() {
    fun checkFeatureStatus(): Future<Int> = CompletableFuture.completedFuture(TextCraft.nanoStatus)

    fun runInference(request: ProofreadingRequest): Future<ProofreadingResult> = CompletableFuture.supplyAsync {
        val fixed = TextCraft.proofread(request.text)
        ProofreadingResult(listOf(ProofreadingSuggestion(fixed)))
    }

    fun close() {}
}

object Proofreading {
    @JvmStatic fun getClient(options: ProofreaderOptions): Proofreader = Proofreader()
}
