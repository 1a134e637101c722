package com.garlerex.glasses.ai

/** A vision backend's reply: the answer [text] and the [model] that produced it. */
data class AiAnswer(val text: String, val model: String)
