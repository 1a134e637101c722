// Stand-in for ML Kit GenAI's prompt API (Gemini Nano via AICore can't be had here): the model
// reports itself available (status 3; unavailable, 0, on a phone without Nano, which the system
// property vista.nano=off simulates), its download flow ends at once, and generateContent
// answers with text computed from the prompt (com.google.standin.TextCraft.reply: it quotes the
// prompt's data lines and fills the answer slots the prompt asks for, marked as a stand-in reply).
package com.google.mlkit.genai.prompt

import com.google.standin.TextCraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

sealed class DownloadStatus {
    object DownloadCompleted : DownloadStatus()
}

class Candidate internal constructor(val text: String)

class GenerateContentResponse internal constructor(val candidates: List<Candidate>)

class GenerativeModel internal constructor() {
    suspend fun checkStatus(): Int = TextCraft.nanoStatus

    fun download(): Flow<DownloadStatus> = flowOf(DownloadStatus.DownloadCompleted)

    suspend fun generateContent(prompt: String): GenerateContentResponse =
        GenerateContentResponse(listOf(Candidate(TextCraft.reply(prompt))))
}

object Generation {
    fun getClient(): GenerativeModel = GenerativeModel()
}
