package com.garlerex.glasses.ai

/** Result of an API key check. */
data class KeyTestResult(val ok: Boolean, val latencyMs: Long, val message: String)
