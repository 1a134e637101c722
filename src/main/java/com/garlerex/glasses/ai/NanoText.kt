package com.garlerex.glasses.ai

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.proofreading.ProofreaderOptions
import com.google.mlkit.genai.proofreading.Proofreading
import com.google.mlkit.genai.proofreading.ProofreadingRequest
import com.google.mlkit.genai.rewriting.RewriterOptions
import com.google.mlkit.genai.rewriting.Rewriting
import com.google.mlkit.genai.rewriting.RewritingRequest
import com.google.mlkit.genai.summarization.Summarization
import com.google.mlkit.genai.summarization.SummarizationRequest
import com.google.mlkit.genai.summarization.SummarizerOptions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device TEXT inference with Gemini Nano via ML Kit GenAI.
 *
 * Any failure (model not available, call error) returns null so callers can
 * print an "unavailable" message.
 */
class NanoText(private val context: Context) {

    data class NanoState(
        val featureStatus: Int,      // 0 unavailable, 1 downloadable, 2 downloading, 3 available
        val aicoreInstalled: Boolean,
        val aicoreVersionName: String?,
    ) {
        val ready: Boolean get() = featureStatus == 3
        val needsDownload: Boolean get() =
            featureStatus == 1 || featureStatus == 2
        val downloading: Boolean get() = featureStatus == 2
        /**
         * Status 0 with AICore present falls through to the generic "not available" text, not the
         * install prompt.
         */
        val needsAicoreInstall: Boolean get() =
            featureStatus == 0 && !aicoreInstalled

        /**
         * Order matters: status 2 also satisfies needsDownload, so downloading must be checked
         * first or the download prompt would show mid-download.
         */
        fun statusText(): String = when {
            ready -> "Gemini Nano is ready — on-device text AI works fully offline."
            downloading -> "Downloading the Gemini Nano model… keep the app open."
            needsDownload -> "AICore is installed — download the Nano model to enable on-device text AI."
            needsAicoreInstall -> "AICore isn't installed on this phone — install it from the Play Store to unlock on-device text AI."
            else -> "On-device text AI isn't available on this phone (needs AICore / Pixel 8+)."
        }
    }

    /** Model availability, never throws. */
    suspend fun promptStatus(): Int = withContext(Dispatchers.IO) {
        // Any exception maps to 0, the same value as "unavailable".
        try { Generation.getClient().checkStatus() } catch (e: Exception) { 0 }
    }

    /** True only when the Nano model is actually usable right now. */
    suspend fun isAvailable(): Boolean = promptStatus() == 3

    /** Kick off the model download, never throws. */
    suspend fun download() = withContext(Dispatchers.IO) {
        // Suspends until the download flow completes; failures are swallowed, so callers must
        // re-check status to learn the outcome.
        try { Generation.getClient().download().collect { } } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Status + AICore presence in one check.
     */
    @Suppress("DEPRECATION")
    suspend fun nanoState(): NanoState = withContext(Dispatchers.IO) {
        val status = try { Generation.getClient().checkStatus() } catch (e: Exception) { 0 }
        var installed = false
        var version: String? = null
        try {
            val info = context.packageManager.getPackageInfo(AICORE_PACKAGE, 0)
            installed = true
            version = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            installed = false
        } catch (e: Exception) {
            installed = false
        }
        NanoState(status, installed, version)
    }

    /** Intent to open the AICore Play Store listing (market:// → https fallback). */
    fun aicoreInstallIntent(): Intent {
        // NEW_TASK lets this start from a non-Activity context.
        val market = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$AICORE_PACKAGE")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.packageManager.getPackageInfo("com.android.vending", 0)
            market
        } catch (e: Exception) {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$AICORE_PACKAGE")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Free-form local text generation. Returns null when the model isn't
     * available or the call fails.
     */
    suspend fun generate(prompt: String): String? = withContext(Dispatchers.IO) {
        try {
            if (promptStatus() != 3) return@withContext null
            // An empty or whitespace-only reply becomes null, indistinguishable from
            // "unavailable".
            Generation.getClient().generateContent(prompt).candidates.firstOrNull()?.text?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    // ---------------------------------------------------------------------
    // On-device GenAI (AICore Gemini Nano) — Summarize / Proofread / Rewrite.
    // Each capability is gated on its own feature status and fails soft to null.
    // ---------------------------------------------------------------------

    private inline fun <T> runGenAi(statusCheck: () -> Int, inference: () -> T?): T? {
        // Exceptions from the status check, including an 8 s get timeout, are caught here too, so
        // every failure path yields null.
        return try {
            if (statusCheck() != 3) return null
            inference()
        } catch (e: Exception) {
            null
        }
    }

    suspend fun summarize(text: String): String? = withContext(Dispatchers.IO) {
        runGenAi({
            // The client asked for the status is closed too, like the one that runs the inference.
            Summarization.getClient(SummarizerOptions.builder(context).build()).let { c ->
                try { c.checkFeatureStatus().get(8, TimeUnit.SECONDS) } finally { try { c.close() } catch (_: Exception) {} }
            }
        }) {
            // A fresh client is used for inference and closed in finally even on timeout; close
            // errors are swallowed so they can't replace the result.
            val sm = Summarization.getClient(SummarizerOptions.builder(context).build())
            try {
                // get blocks this thread for up to 20 s, hence Dispatchers.IO; a timeout throws
                // and runGenAi turns it into null.
                sm.runInference(SummarizationRequest.builder(text).build())
                    .get(20, TimeUnit.SECONDS).summary?.trim()?.takeIf { it.isNotEmpty() }
            } finally { try { sm.close() } catch (_: Exception) {} }
        }
    }

    suspend fun proofread(text: String): String? = withContext(Dispatchers.IO) {
        runGenAi({
            // The client asked for the status is closed too, like the one that runs the inference.
            Proofreading.getClient(ProofreaderOptions.builder(context).build()).let { c ->
                try { c.checkFeatureStatus().get(8, TimeUnit.SECONDS) } finally { try { c.close() } catch (_: Exception) {} }
            }
        }) {
            val pr = Proofreading.getClient(ProofreaderOptions.builder(context).build())
            try {
                // Only the first result is used; any others are dropped.
                pr.runInference(ProofreadingRequest.builder(text).build())
                    .get(20, TimeUnit.SECONDS).results.firstOrNull()?.text
                    ?.trim()?.takeIf { it.isNotEmpty() }
            } finally { try { pr.close() } catch (_: Exception) {} }
        }
    }

    suspend fun rewrite(text: String): String? = withContext(Dispatchers.IO) {
        runGenAi({
            // The client asked for the status is closed too, like the one that runs the inference.
            Rewriting.getClient(RewriterOptions.builder(context).build()).let { c ->
                try { c.checkFeatureStatus().get(8, TimeUnit.SECONDS) } finally { try { c.close() } catch (_: Exception) {} }
            }
        }) {
            val rw = Rewriting.getClient(RewriterOptions.builder(context).build())
            try {
                rw.runInference(RewritingRequest.builder(text).build())
                    .get(20, TimeUnit.SECONDS).results.firstOrNull()?.text
                    ?.trim()?.takeIf { it.isNotEmpty() }
            } finally { try { rw.close() } catch (_: Exception) {} }
        }
    }

    companion object {
        const val AICORE_PACKAGE = "com.google.android.aicore"
    }
}
