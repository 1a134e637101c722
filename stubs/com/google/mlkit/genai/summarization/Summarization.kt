// Stand-in for ML Kit GenAI summarization (Gemini Nano via AICore can't be had here): available
// (status 3; unavailable, 0, with vista.nano=off); the summary is extractive, computed from the
// input: the two sentences whose words recur most in the text, in their original order
// (com.google.standin.TextCraft).
package com.google.mlkit.genai.summarization

import android.content.Context
import com.google.standin.TextCraft
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class SummarizerOptions private constructor() {
    class Builder internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = SummarizerOptions()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}

class SummarizationRequest private constructor(val text: String) {
    class Builder internal constructor(private val text: String) {
        fun build() = SummarizationRequest(text)
    }

    companion object {
        @JvmStatic fun builder(text: String) = Builder(text)
    }
}

class SummarizationResult internal constructor(val summary: String)

class Summarizer internal constructor() {
    fun checkFeatureStatus(): Future<Int> = CompletableFuture.completedFuture(TextCraft.nanoStatus)

    fun runInference(request: SummarizationRequest): Future<SummarizationResult> =
        CompletableFuture.supplyAsync { SummarizationResult(TextCraft.summary(request.text)) }

    fun close() {}
}

object Summarization {
    @JvmStatic fun getClient(options: SummarizerOptions): Summarizer = Summarizer()
}
