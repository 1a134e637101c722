/*
 * Each test checks one rule the screens depend on by calling the app's own classes directly: sun
 * times, catalog search, command parsing, storage, settings, AI routing, memory search and
 * redaction. inZone, at and assertNear let the solar tests state local wall-clock times in a fixed
 * zone and compare them within minutes. at must be called inside inZone, because Calendar uses the
 * default zone.
 */
package app

import android.graphics.Bitmap
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.VisionAiRouter
import com.garlerex.glasses.ai.semantic.MemoryIndex
import com.garlerex.glasses.ai.semantic.TextEmbedder
import com.garlerex.glasses.ai.smart.CloudGuard
import com.garlerex.glasses.ai.smart.IntentParser
import com.garlerex.glasses.data.Photo
import com.garlerex.glasses.data.SettingsStore
import com.garlerex.glasses.data.Trip
import com.garlerex.glasses.data.VistaStore
import com.garlerex.glasses.features.FeatureCatalog
import com.garlerex.glasses.service.SolarCalc
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the screens rest on, each through the app's own code. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp

    /**
     * Sets the default zone for the duration of block; finally restores it even when an assertion
     * throws, so later tests see the old zone.
     */
    private fun <T> inZone(id: String, block: () -> T): T {
        val old = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(id))
        try { return block() } finally { TimeZone.setDefault(old) }
    }

    /**
     * Months are 1-based here and converted to Calendar's 0-based months; clear() zeroes the
     * seconds and milliseconds.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(y, mo - 1, d, h, mi) }.timeInMillis

    /**
     * A null actual fails through the `!!`; the tolerance is minutes × 60 000 ms, 3 minutes by
     * default.
     */
    private fun assertNear(expected: Long, actual: Long?, minutes: Int = 3) =
        assertTrue("off by ${(actual!! - expected) / 60_000} min", kotlin.math.abs(actual - expected) <= minutes * 60_000L)

    @Test fun solarCalcGivesLondonMidsummerWithGoldenHoursAroundSunriseAndSunset() = inZone("Europe/London") {
        // Queried at 03:00, before sunrise, yet it still gives that day's times.
        val t = SolarCalc.sunTimes(51.5074, -0.1278, at(2024, 6, 21, 3))!!
        // Published times for 21 June 2024: sunrise 04:43, sunset 21:21 BST.
        assertNear(at(2024, 6, 21, 4, 43), t.sunriseMs)
        assertNear(at(2024, 6, 21, 21, 21), t.sunsetMs)
        // Any moment of the same local day gives the same day's times.
        assertEquals(t, SolarCalc.sunTimes(51.5074, -0.1278, at(2024, 6, 21, 23, 30)))
        // Each golden hour is a (start, end) pair that must bracket its sunrise or sunset, and the
        // morning one must end before the evening one begins.
        val morning = SolarCalc.morningGoldenHour(51.5074, -0.1278, at(2024, 6, 21, 3))!!
        val evening = SolarCalc.eveningGoldenHour(51.5074, -0.1278, at(2024, 6, 21, 3))!!
        assertTrue(morning.first < t.sunriseMs!! && t.sunriseMs!! < morning.second)
        assertTrue(evening.first < t.sunsetMs!! && t.sunsetMs!! < evening.second)
        assertTrue(morning.second < evening.first)
    }

    @Test fun solarCalcHasNoSunriseInPolarNightOrDay() = inZone("Europe/Oslo") {
        // The result is non-null even when the sun never rises; only its fields are null.
        val night = SolarCalc.sunTimes(69.65, 18.96, at(2024, 12, 21, 12))!!
        assertNull(night.sunriseMs); assertNull(night.sunsetMs)
        // At midsummer the same latitude has no sunrise either, because the sun never sets.
        assertNull(SolarCalc.sunTimes(69.65, 18.96, at(2024, 6, 21, 12))!!.sunriseMs)
        // At 80° N in December the sun never even climbs to -4°, so there is no golden hour.
        assertNull(SolarCalc.morningGoldenHour(80.0, 18.0, at(2024, 12, 21, 12)))
    }

    @Test fun catalogSearchNeedsEveryWordIgnoringCaseAndBlankGivesAll() {
        // assertSame: a blank query returns the same list instance, not a copy.
        assertSame(FeatureCatalog.all, FeatureCatalog.search("   "))
        // The padding and mixed case must not matter; every hit has to contain both words
        // somewhere in its title, tagline, description or category.
        val hits = FeatureCatalog.search("  Night   SKY ")
        assertTrue(hits.any { it.id == "nightsky" })
        assertTrue(hits.all { f -> "${f.title} ${f.tagline} ${f.description} ${f.category}".lowercase().let { "night" in it && "sky" in it } })
        assertTrue(FeatureCatalog.search("night zzqxw").isEmpty())
    }

    @Test fun intentParserReadsRemindersTimersCaptureSearchAndFallsThrough() {
        // "in 2 hours" becomes 120 minutes.
        assertEquals(IntentParser.Intent("remind", "call mom", 120), IntentParser.parse("Remind me to call mom in 2 hours"))
        // 90 seconds give 1 minute.
        assertEquals(IntentParser.Intent("timer", minutes = 1), IntentParser.parse("set a timer for 90 sec"))
        // 30 hours are capped at one day, 1440 minutes.
        assertEquals(IntentParser.Intent("timer", minutes = 24 * 60), IntentParser.parse("countdown 30 hrs"))
        assertEquals("capture", IntentParser.parse("Take a photo please").action)
        assertEquals(IntentParser.Intent("search", "the beach"), IntentParser.parse("find my memories of the beach"))
        // Unmatched input falls through as "none", trimmed but with its case kept.
        assertEquals(IntentParser.Intent("none", "What Is This?"), IntentParser.parse("  What Is This? "))
        // The "Note:" prefix wins over the trailing "in 20 minutes", which stays in the text.
        assertEquals(IntentParser.Intent("note", "pick up bread in 20 minutes"), IntentParser.parse("Note: pick up bread in 20 minutes"))
    }

    @Test fun vistaStoreNumbersRowsFromOneAndKeepsNulls() {
        val store = VistaStore(app)
        assertEquals(1L, store.insertPhoto(Photo(path = "/a.jpg", takenAt = 10)))
        val second = store.insertPhoto(Photo(tripId = 7, path = "/b.jpg", takenAt = 20, lat = 1.5, lng = 2.5))
        assertEquals(2L, second)
        // recentPhotos lists newest first, so last() is the first photo, saved with null trip and
        // coordinates.
        val first = store.recentPhotos(5).last()
        assertNull(first.tripId); assertNull(first.lat); assertNull(first.lng)
        assertEquals(listOf(7L), store.photosForTrip(7).map { it.tripId })
        store.deletePhoto(second)
        // With row 2 deleted, the next id is 2 again: ids follow the rows present, not a counter
        // that only grows.
        assertEquals(2L, store.insertPhoto(Photo(path = "/c.jpg", takenAt = 30)))
        store.insertTrip(Trip(title = "old", startedAt = 1, endedAt = 2))
        store.insertTrip(Trip(title = "a", startedAt = 3))
        store.insertTrip(Trip(title = "b", startedAt = 4))
        // "old" has ended; of the two open trips, the later-started "b" is active.
        assertEquals("b", store.activeTrip()?.title)
        // A damaged table refuses a write rather than replacing the rows it holds.
        val photos = java.io.File(app.filesDir, "vista_store/photos.json").apply { writeText(readText().dropLast(2)) }
        val damaged = photos.readText()
        assertTrue(runCatching { store.insertPhoto(Photo(path = "/d.jpg", takenAt = 40)) }.isFailure)
        assertEquals(damaged, photos.readText())
    }

    @Test fun settingsClampOnWriteAndRemapLegacyModels() {
        val s = SettingsStore(app)
        // The countdown is clamped to 5–60 s and the font scale to at most 1.3.
        s.setSosCountdownSec(3); assertEquals(5, s.sosCountdownSec())
        s.setSosCountdownSec(90); assertEquals(60, s.sosCountdownSec())
        s.setFontScale(1.5f); assertEquals(1.3f, s.fontScale(), 0f)
        assertEquals(SettingsStore.GEMINI_MODEL_FLASH_LITE, s.geminiModel())
        // Old model names are remapped to current constants, while an unknown custom name is kept
        // as written.
        s.setGeminiModel("gemini-1.5-pro"); assertEquals(SettingsStore.GEMINI_MODEL_FLAGSHIP, s.geminiModel())
        s.setGeminiModel("gemini-2.0-flash"); assertEquals(SettingsStore.GEMINI_MODEL_FLASH_LITE, s.geminiModel())
        s.setGeminiModel("my-own-model"); assertEquals("my-own-model", s.geminiModel())
    }

    @Test fun routerTriesOnlyTheChosenCloudAndAnswersOnDeviceWithoutAKey() = runBlocking {
        val s = SettingsStore(app)
        val frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // An explicit provider whose key is missing never falls over to the other cloud.
        for ((provider, setOtherKey) in listOf<Pair<String, (String) -> Unit>>("gemini" to s::setMuseApiKey, "muse" to s::setGeminiApiKey)) {
            s.setMuseApiKey(""); s.setGeminiApiKey("")
            s.setVisionProvider(provider); setOtherKey("other-cloud-key-123456")
            val a = VisionAiRouter(s, app).ask(frame, "general", "What is this?")
            assertTrue(a.text.isNotBlank())
            assertFalse(a.text.contains("Cloud model unreachable"))
            assertFalse(a.model.contains("cloud failed"))
        }
    }

    @Test fun memorySearchRanksByMeaningAndSkipsUnembeddedEntries() {
        val embedder = object : TextEmbedder {
            override val ready = true
            // Queries containing "sand" map to (0.9, 0.1) and all others to (0, 1); documents
            // never get a vector.
            override fun embedQuery(text: String) = if ("sand" in text) floatArrayOf(0.9f, 0.1f) else floatArrayOf(0f, 1f)
            override fun embedDocument(title: String?, text: String): FloatArray? = null
            override fun embedDocuments(items: List<Pair<String, String>>) = items.map { null }
            override fun close() {}
        }
        fun entry(id: String, vararg v: Float) = MemoryIndex.Entry(id, "note", id, id, null, 0L, v)
        // note:3 has no vector, so search must skip it.
        MemoryIndex.save(app, listOf(entry("note:1", 1f, 0f), entry("note:2", 0f, 1f), entry("note:3")).associateBy { it.id })
        val hits = MemoryIndex.search(app, embedder, "sand and sea")
        assertEquals(listOf("note:1", "note:2"), hits.map { it.entry.id })
        // Against (0.9, 0.1), note:1 at (1, 0) scores 0.9 by dot product, while note:2 at (0, 1)
        // scores 0.1.
        assertTrue(hits[0].score > hits[1].score)
        assertEquals(1, MemoryIndex.search(app, embedder, "sand", topK = 1).size)
        assertTrue(MemoryIndex.search(app, embedder, "  ").isEmpty())
    }

    @Test fun cloudGuardRedactsKeysAndBearerTokensButNotShortValues() {
        // Only the key value up to the space is redacted; the rest of the message is kept.
        val url = CloudGuard.redact("HTTP 400 for ?key=AIzaSyDUMMY0123456789 (bad request)")
        assertEquals("HTTP 400 for ?key=[redacted] (bad request)", url)
        assertEquals("Authorization: Bearer [redacted]", CloudGuard.redact("Authorization: Bearer sk-abcdefghij"))
        // Too short a value is left as it is.
        assertEquals("key=abc", CloudGuard.redact("key=abc"))
    }
}
