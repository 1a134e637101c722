// Stand-in for ML Kit GenAI rewriting (Gemini Nano via AICore can't be had here): available
// (status 3; unavailable, 0, with vista.nano=off); the one suggestion is the input rephrased with
// its contractions spelled out and proofread (com.google.standin.TextCraft).
package com.google.mlkit.genai.rewriting

import android.content.Context
import com.google.standin.TextCraft
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class RewriterOptions private constructor() {
    class Builder internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = RewriterOptions()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}

class RewritingRequest private constructor(val text: String) {
    class Builder internal constructor(private val text: String) {
        fun build() = RewritingRequest(text)
    }

    companion object {
        @JvmStatic fun builder(text: String) = Builder(text)
    }
}

class RewritingSuggestion internal constructor(val text: String)

class RewritingResult internal constructor(val results: List<RewritingSuggestion>)

class Rewriter internal constructor() {
    fun checkFeatureStatus(): Future<Int> = CompletableFuture.completedFuture(TextCraft.nanoStatus)

    fun runInference(request: RewritingRequest): Future<RewritingResult> =
        CompletableFuture.supplyAsync { RewritingResult(listOf(RewritingSuggestion(TextCraft.rewrite(request.text)))) }

    fun close() {}
}

object Rewriting {
    @JvmStatic fun getClient(options: RewriterOptions): Rewriter = Rewriter()
}
