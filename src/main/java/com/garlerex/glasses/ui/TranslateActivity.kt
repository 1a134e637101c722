/*
 * Lets the user pick source and target languages from chip rows, type a phrase, and see the
 * translation in a card with a button to speak it. A translation first tries an in-memory
 * phrasebook, but only when the source is English. Otherwise it sends the phrase to the cloud text
 * helper with the saved Gemini key on an IO coroutine, then renders the result back on the main
 * thread. The chip handlers write src and dst, and doTranslate and renderResult read them at the
 * moment they run. The coroutine scope and the text-to-speech engine belong to the activity and
 * are released in onDestroy.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.EditText
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.CloudText
import com.garlerex.glasses.ai.smart.CloudGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live translate. An offline phrasebook covers common phrases from English into Español /
 * Français / Deutsch; anything beyond it is routed to Gemini when a key is saved.
 */
class TranslateActivity : Activity() {

    lateinit var app: VistaApp
    private var tts: TextToSpeech? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later translations. The
     * scope is cancelled in onDestroy.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Language ids from langs. Chip clicks overwrite them, and each translation reads them when
     * the button is pressed.
     */
    var src = "en"
    var dst = "es"
    /**
     * Set only by a phrasebook hit or a cloud success. The same-language case leaves it unchanged.
     */
    var lastResult = ""

    /**
     * The phrasebook has no "ja" entries, so any translation into or out of Japanese always goes
     * to the cloud path.
     */
    private val langs = listOf("en" to "English", "es" to "Español", "fr" to "Français", "de" to "Deutsch", "ja" to "日本語")

    // key: (from, to, lowercased phrase) -> offline phrasebook translation
    private val table: Map<Triple<String, String, String>, String> = buildMap {
        val en = listOf(
            Triple("hello", "hola", "bonjour") to "Hallo",
            Triple("thank you", "gracias", "merci") to "Danke",
            Triple("help", "ayuda", "au secours") to "Hilfe",
            Triple("where is the bathroom", "dónde está el baño", "où sont les toilettes") to "Wo ist die Toilette",
            Triple("how much", "cuánto cuesta", "combien ça coûte") to "Wie viel kostet das",
            Triple("yes", "sí", "oui") to "ja",
            Triple("no", "no", "non") to "nein",
        )
        // Each row produces three entries. For example, "yes" yields (en,es,"yes")→"sí",
        // (en,fr,"yes")→"oui" and (en,de,"yes")→"ja". Keys must stay lowercase because lookups
        // lowercase the phrase.
        for ((row, de) in en) {
            put(Triple("en", "es", row.first), row.second)
            put(Triple("en", "fr", row.first), row.third)
            put(Triple("en", "de", row.first), de)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        // The init listener ignores the status, so speak may do nothing if the engine is not
        // ready.
        tts = TextToSpeech(this) {}
        val root = UiKit.page(this, "Live translate") { finish() }
        root.addView(UiKit.label(this, "Offline for common phrases — full translation with a Gemini key.", UiKit.muted, false, 14f))
        root.addView(UiKit.space(this, 8))

        root.addView(UiKit.label(this, "From", UiKit.navy, true, 13f))
        val (fromScroll, fromBox) = UiKit.chipStripBox(this)
        root.addView(fromScroll, UiKit.matchWidth(this))
        root.addView(UiKit.space(this, 4))
        root.addView(UiKit.label(this, "To", UiKit.navy, true, 13f))
        val (toScroll, toBox) = UiKit.chipStripBox(this)
        root.addView(toScroll, UiKit.matchWidth(this))
        root.addView(UiKit.space(this, 8))

        val input = UiKit.input(this, "Type a phrase…")
        root.addView(input, UiKit.matchWidth(this))
        root.addView(UiKit.space(this, 8))
        val out = UiKit.card(this); root.addView(out, UiKit.matchWidth(this))

        // Rebuild both chip rows so the selected source/target languages are highlighted.
        fun pickers() {
            // Both rows are cleared before chips are re-added, which keeps them from duplicating
            // on every click. Each chip's handler sets src or dst and calls pickers again to move
            // the highlight.
            fromBox.removeAllViews(); toBox.removeAllViews()
            for ((id, name) in langs) {
                UiKit.addChipTo(this, fromBox, name, id == src) { src = id; pickers() }
                UiKit.addChipTo(this, toBox, name, id == dst) { dst = id; pickers() }
            }
        }
        pickers()

        root.addView(UiKit.space(this, 4))
        root.addView(UiKit.button(this, "Translate", true) { doTranslate(input, out) }, UiKit.matchWidth(this))
    }

    private fun doTranslate(input: EditText, out: LinearLayout) {
        val phrase = input.text.toString().trim()
        if (phrase.isEmpty()) return
        // When the source and target match, the trimmed phrase is shown as the result and is
        // speakable.
        if (src == dst) { renderResult(out, phrase, "Same language — nothing to translate.", phrase); return }

        // This is an exact match after trim and lowercase. "  Thank You " with en→fr becomes
        // "thank you" and finds "merci". "hello!" misses because of the punctuation.
        val offline = if (src == "en") table[Triple("en", dst, phrase.lowercase())] else null
        if (offline != null) {
            lastResult = offline
            renderResult(out, offline, "Offline phrasebook ✓", offline)
            return
        }
        val key = app.settings.geminiApiKey()
        if (key.isNullOrBlank()) {
            out.removeAllViews()
            // The retry calls doTranslate again, so it re-reads the input and the current
            // languages. A key saved meanwhile is picked up.
            out.addView(UiKit.errorCard(this, "Not in the offline phrasebook, and no Gemini key is saved. Add one in Settings → AI providers for full translation.") { doTranslate(input, out) })
            return
        }
        out.removeAllViews()
        out.addView(UiKit.statusLine(this, "Translating…"))
        // The network call runs off the main thread. The result r exposes onSuccess and onFailure,
        // and both are handled back on Main because they modify views.
        scope.launch(Dispatchers.IO) {
            val r = CloudGuard.guarded {
                // langName turns ids into display names for the prompt, and the phrase is embedded
                // inside quotes.
                CloudText.geminiText(key, app.settings.geminiModel(), "Translate this from ${langName(src)} to ${langName(dst)}. Reply with ONLY the translation, no quotes: \"$phrase\"")
            }
            withContext(Dispatchers.Main) {
                r.onSuccess { translated ->
                    lastResult = translated
                    // A success is stored under "translate" so a later failure can show it.
                    CloudGuard.remember("translate", translated)
                    renderResult(out, translated, "via Gemini", translated)
                }.onFailure { e ->
                    val last = CloudGuard.recall("translate")
                    out.removeAllViews()
                    out.addView(UiKit.errorCard(this@TranslateActivity, CloudGuard.redact(e.message ?: "translation failed") + (if (last != null) "\nLast good translation: $last" else "")) { doTranslate(input, out) })
                }
            }
        }
    }

    private fun renderResult(out: LinearLayout, main: String, sub: String, speakable: String?) {
        out.removeAllViews()
        out.addView(UiKit.label(this, main, UiKit.navy, true, 20f))
        if (sub.isNotBlank()) { out.addView(UiKit.space(this, 4)); out.addView(UiKit.label(this, sub, UiKit.muted, false, 13f)) }
        if (speakable != null) {
            out.addView(UiKit.space(this, 8))
            // The speech language is the one of this result, kept when it is rendered, so a later
            // change of target doesn't speak it in another voice.
            val lang = dst
            out.addView(UiKit.button(this, "🔊 Speak it", false) { speak(speakable, lang) }, UiKit.matchWidth(this))
        }
    }

    /**
     * Unknown ids fall back to the id itself. For example, "xx" gives "xx".
     */
    fun langName(id: String): String = langs.firstOrNull { it.first == id }?.second ?: id

    private fun speak(text: String, langId: String) {
        try {
            val t = tts ?: return
            // Any id other than es, fr, de or ja speaks with the English locale. Exceptions from
            // the engine are swallowed.
            t.language = when (langId) { "es" -> java.util.Locale("es"); "fr" -> java.util.Locale.FRENCH; "de" -> java.util.Locale.GERMAN; "ja" -> java.util.Locale.JAPANESE; else -> java.util.Locale.ENGLISH }
            t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "translate")
        } catch (_: Exception) {}
    }

    /**
     * The engine is shut down and the scope cancelled before super.onDestroy, so pending
     * translations cannot render into destroyed views.
     */
    override fun onDestroy() { try { tts?.shutdown() } catch (_: Exception) {}; scope.cancel(); super.onDestroy() }
}
