package com.garlerex.glasses.ai.smart

import kotlinx.coroutines.delay

/** Cloud-lens hardening: retry with backoff, a last-answer cache,
 *  and API-key redaction from error messages. Pure Kotlin (testable). */
object CloudGuard {
    private val keyRe = Regex("(?i)(api[_-]?key|key=|bearer\\s+)[\\w\\-.]{8,}")

    /**
     * $1 keeps the matched prefix such as "key=", and only the 8+ character token after it is
     * replaced.
     */
    fun redact(message: String): String = keyRe.replace(message, "$1[redacted]")

    /** Very small jitter-free backoff ladder (ms). */
    fun backoffMs(attempt: Int): Long = when (attempt) {
        0 -> 800L; 1 -> 2500L; else -> 7000L
    }

    // Last good cloud answer per lens id; oldest entry is evicted past 24.
    private val cache = LinkedHashMap<String, String>()
    @Synchronized fun remember(lensId: String, answer: String) {
        // Blank answers leave any earlier one in place. Re-remembering a lens does not move it, so
        // eviction follows first insertion.
        if (answer.isNotBlank()) { cache[lensId] = answer.take(600); if (cache.size > 24) cache.remove(cache.keys.first()) }
    }
    @Synchronized fun recall(lensId: String): String? = cache[lensId]

    /** Run [call] with retry and backoff; on final failure return the
     *  redacted error of the last attempt. */
    suspend fun <T> guarded(attempts: Int = 3, call: suspend () -> T): Result<T> {
        var last: Throwable? = null
        // No delay follows the last attempt. The default of 3 waits 800 then 2500 ms.
        repeat(attempts) { i ->
            try { return Result.success(call()) } catch (t: Throwable) { last = t; if (i < attempts - 1) delay(backoffMs(i)) }
        }
        return Result.failure(Exception(redact(last?.message ?: "cloud call failed")))
    }
}
