/*
 * Robolectric tests for the golden hour, journal, light planner, morning brief, on-this-day,
 * reminder, search-memories and voice memo screens. Tests seed `app.store` with trips, moments,
 * notes and photos, build a screen, wait on its visible texts, and check alarms, notifications,
 * toasts and stored rows through Robolectric shadows. The tests that search place a model file of
 * the minimum size before any indexing, and two of them build the index up front with
 * MemoryIndex.ensureIndexed so the screen opens with it ready. Tests that depend on time of day
 * set the default TimeZone and restore it in `finally`, because that default is shared across the
 * whole process.
 */
package app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import android.provider.MediaStore
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.semantic.EmbeddingModelManager
import com.garlerex.glasses.ai.semantic.MemoryIndex
import com.garlerex.glasses.ai.smart.SmartMemory
import com.garlerex.glasses.data.Moment
import com.garlerex.glasses.data.Note
import com.garlerex.glasses.data.Photo
import com.garlerex.glasses.data.TrackPoint
import com.garlerex.glasses.data.Trip
import com.garlerex.glasses.service.GoldenHourReceiver
import com.garlerex.glasses.ui.GoldenHourActivity
import com.garlerex.glasses.ui.JournalActivity
import com.garlerex.glasses.ui.LightPlannerActivity
import com.garlerex.glasses.ui.MorningBriefActivity
import com.garlerex.glasses.ui.OnThisDayActivity
import com.garlerex.glasses.ui.ReminderReceiver
import com.garlerex.glasses.ui.RemindersActivity
import com.garlerex.glasses.ui.SearchMemoriesActivity
import com.garlerex.glasses.ui.VoiceMemoActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** Golden hour, journal, light planner, morning brief, on this day, reminders, search memories, voice memos. */
@RunWith(RobolectricTestRunner::class)
class PlannerAndMemoriesTest {
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp
    /**
     * Matches the screens' "h:mm a" times; Locale.US fixes the AM/PM markers.
     */
    private val clock = SimpleDateFormat("h:mm a", Locale.US)
    /**
     * The search field's hint, used to find the field.
     */
    private val search = "Search your memories…"

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The embedding model as EmbeddingModelManager expects it once downloaded (CloudTest covers the download). */
    private fun placeModel() =
        RandomAccessFile(EmbeddingModelManager.modelFile(app), "rw").use { it.setLength(EmbeddingModelManager.MIN_BYTES) }

    /**
     * Writes a solid 32×32 PNG of one colour named after its timestamp, stores it and returns the
     * Photo with its new id; two photos with the same timestamp would share a file.
     */
    private fun photo(colour: Int, at: Long): Photo {
        val f = File(app.mediaDir("photos"), "p$at.png")
        f.outputStream().use { Bitmap.createBitmap(IntArray(32 * 32) { colour }, 32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Photo(path = f.path, takenAt = at).let { it.copy(id = app.store.insertPhoto(it)) }
    }

    /**
     * With no query, the intent carries no EXTRA_QUERY at all.
     */
    private fun searchScreen(query: String? = null) = Robolectric.buildActivity(SearchMemoriesActivity::class.java,
        Intent(app, SearchMemoriesActivity::class.java).apply { query?.let { putExtra(SearchMemoriesActivity.EXTRA_QUERY, it) } }).setup().get()

    @Test fun goldenHourShowsTheWindowsAndTheLightAndItsAlarmPostsTheNotificationUntilDisarmed() {
        // Both are granted before the screen is built, so it can read the last known location and
        // post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.5; longitude = 8.0 })
        val sm = app.getSystemService(SensorManager::class.java)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT).also { shadowOf(sm).addSensor(it) }
        val a = Robolectric.buildActivity(GoldenHourActivity::class.java).setup().get()
        idleUntil("the windows") { a.textStarting("Location:") != null }
        assertEquals("Location: 46.5000, 8.0000", a.textStarting("Location:")!!.text)
        val windows = a.textStarting("Morning: ")!!.text.toString()
        // One clock time in the screen's format, e.g. "6:05 PM".
        val t = "\\d{1,2}:\\d\\d [AP]M"
        assertTrue(windows, Regex("Morning: $t – $t\nEvening: $t – $t").matches(windows))

        // 2500 lux falls in the "shade / overcast" band.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(2500f)).build())
        assertEquals("Light meter: 2500 lux (shade / overcast)", a.textStarting("Light meter")!!.text)

        a.click("Arm alarm")
        val alarm = alarms().peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
        // ~30 minutes before the start of a window.
        assertTrue(windows.contains(clock.format(alarm.triggerAtMs + 1_800_000)))
        assertNotNull(a.textStarting("Alarm set for ${clock.format(alarm.triggerAtMs)}."))
        // Delivers the alarm's saved intent straight to the receiver, as firing the alarm would.
        GoldenHourReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        assertEquals("Golden hour in ~30 minutes", notifications().single().extras.getString(Notification.EXTRA_TITLE))

        a.click("Disarm alarm")
        assertTrue(alarms().scheduledAlarms.isEmpty())
        assertNotNull(a.textStarting("Alarm off."))
        // Reopened, the screen finds no alarm left and offers to arm one.
        val again = Robolectric.buildActivity(GoldenHourActivity::class.java).setup().get()
        idleUntil("the windows again") { again.textStarting("Location:") != null }
        // The "rm alarm" suffix matches both labels, so this shows the reopened screen offers Arm
        // and not Disarm.
        assertEquals(listOf("Arm alarm"), again.texts().filter { it.endsWith("rm alarm") })

        // Armed at 23:00 local solar time, after both of today's windows: the next is tomorrow morning's.
        val now = System.currentTimeMillis()
        // Minutes from the current UTC minute of the day to 23:00, in [0, 1440); at 10:00 UTC that
        // is 1380 − 600 = 780.
        val shift = ((23 * 60 - now / 60_000 % 1440) % 1440 + 1440) % 1440
        // Folds the shift into [-720, 720] to keep the zone offset in range: 780 becomes -660,
        // i.e. UTC−11:00, where it is now 23:00.
        val late = (if (shift > 720) shift - 1440 else shift).toInt()
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(java.util.SimpleTimeZone(late * 60_000, "late"))
        try {
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.0; longitude = late / 4.0 })
            val night = Robolectric.buildActivity(GoldenHourActivity::class.java).setup().get()
            idleUntil("the night's windows") { night.textStarting("Location: 0.0000") != null }
            night.click("Arm alarm")
            val next = alarms().peekNextScheduledAlarm()!!.triggerAtMs - System.currentTimeMillis()
            // The alarm must fall within 12 hours, so it belongs to tomorrow morning's window
            // rather than a later one.
            assertTrue("alarm in ${next / 60_000} min", next in 1..12 * 3_600_000L)
        } finally { TimeZone.setDefault(zone) }
    }

    @Test fun journalListsMomentsSavesNotesAndExportsTheTripStoryAsHtml() {
        // The trip started an hour ago, with points 0.01° of latitude apart and altitudes 1200 and
        // 2100 m.
        val start = System.currentTimeMillis() - 3_600_000
        val tripId = app.store.insertTrip(Trip(title = "Ridge", startedAt = start))
        app.store.insertTrackPoint(TrackPoint(tripId = tripId, lat = 46.50, lng = 8.0, alt = 1200.0, at = start))
        app.store.insertTrackPoint(TrackPoint(tripId = tripId, lat = 46.51, lng = 8.0, alt = 2100.0, at = start + 60_000))
        // The angle brackets in the reason check that the exported HTML escapes them.
        app.store.insertMoment(Moment(tripId = tripId, clipPath = "", reason = "Hawk <circling>", label = "Summit", createdAt = start))
        app.store.insertNote(Note(tripId = tripId, text = "Windy on top", createdAt = start))
        val a = Robolectric.buildActivity(JournalActivity::class.java).setup().get()
        idleUntil("the moments") { "Summit" in a.texts() }
        assertTrue("Hawk <circling>" in a.texts())

        a.click("Notes")
        a.field("Write a note…").setText("Bring gloves")
        a.click("Save note")
        idleUntil("the note") { "Bring gloves" in a.texts() }

        a.click("Moments")
        val html = ByteArrayOutputStream()
        // The export's write to this Downloads Uri is captured in memory so the HTML can be read
        // back.
        shadowOf(a.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), html)
        a.click("📖 Export trip story (HTML)")
        idleUntil("the story") { ShadowToast.showedToast("Story saved to Downloads/VISTA.") }
        val story = html.toString(Charsets.UTF_8)
        // 0.01° of latitude is 1.1 km; the label and reason escaped; the trip's note.
        listOf("1.1 km · peak 2100 m · 1 moments · 0 photos", "<b>Summit</b><br>Hawk &lt;circling&gt;", "Windy on top")
            .forEach { assertTrue(it, story.contains(it)) }
        // The next started activity wraps the share intent in EXTRA_INTENT, and its stream must be
        // the saved story's Uri.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1),
            share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
    }

    @Test fun lightPlannerSavesTheHomeBaseAndSaysWhetherToShootNow() {
        // The local clock near noon, and a longitude whose solar noon is now, on the equator: daylight.
        val h = (System.currentTimeMillis() % 86_400_000) / 3_600_000.0
        val zone = TimeZone.getDefault()
        // Picks the whole-hour zone that puts the local clock nearest noon: 9.5 gives round(2.5) =
        // 3, so GMT+3 and 12:30 local.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(Math.round(12 - h))))
        try {
            val a = Robolectric.buildActivity(LightPlannerActivity::class.java).setup().get()
            assertTrue("Save your home base above to see today's light schedule." in a.texts())
            val field = a.field("e.g. 32.7157, -117.1611")
            // Latitude 95 is out of range, so the save is refused with a toast and nothing is
            // stored.
            field.setText("95, 10")
            a.click("Save location")
            assertEquals("Enter latitude and longitude like 32.7157, -117.1611", ShadowToast.getTextOfLatestToast())
            assertEquals("", app.settings.homeLatLng())

            // 15° of longitude per hour puts solar noon there at the current time: 9.5 gives
            // 37.5000; Locale.US keeps the decimal point.
            field.setText("0, %.4f".format(Locale.US, (12 - h) * 15))
            a.click("Save location")
            assertEquals("Home base saved.", ShadowToast.getTextOfLatestToast())
            listOf("🌅 Sunrise", "☀️ Morning golden hour", "🔆 Solar noon", "🌇 Evening golden hour", "🌌 Blue hour")
                .forEach { assertTrue(it, it in a.texts()) }
            assertNotNull(a.textStarting("Daylight — fine for action"))
        } finally { TimeZone.setDefault(zone) }
    }

    @Test fun morningBriefGreetsAndShowsReadinessTodaysLightAndArchiveCounts() {
        app.settings.setUserName("Ana")
        app.settings.setHomeLatLng("46.5, 8.0")
        // A trip three days ago; its start is also the only input to the readiness value expected
        // below.
        val tripStart = System.currentTimeMillis() - 3 * 86_400_000L
        app.store.insertTrip(Trip(title = "Lakes", startedAt = tripStart))
        app.store.insertMoment(Moment(clipPath = "", reason = "view", label = "Lake", createdAt = tripStart))
        // Two photos, so the counts read 1 moment, 2 photos, 1 trip.
        repeat(2) { app.store.insertPhoto(Photo(path = "/p$it.jpg", takenAt = tripStart)) }
        val a = Robolectric.buildActivity(MorningBriefActivity::class.java).setup().get()
        idleUntil("the brief") { "1 moments · 2 photos · 1 trips" in a.texts() }
        assertTrue(a.texts().any { it.startsWith("Good ") && it.endsWith(", Ana") })
        // The screen must show the same score as SmartMemory.readiness over the trip start times.
        assertTrue("${SmartMemory.readiness(listOf(tripStart))} / 100" in a.texts())
        assertTrue(a.texts().any { Regex("Sunrise .+ [AP]M · Sunset .+ [AP]M").matches(it) })
        assertTrue(a.texts().any { it.startsWith("Golden hour ") })
    }

    @Test fun onThisDayShowsTheIndexedMemoriesOfThisDateInEarlierYearsOnly() {
        // Four years back, so a leap day still has its date.
        val then = Calendar.getInstance().apply { add(Calendar.YEAR, -4) }.timeInMillis
        // Only the first moment shares today's month and day in an earlier year; the next day and
        // today must both be left out.
        listOf("Glacier lake" to then, "Day after" to then + 86_400_000, "Today's walk" to System.currentTimeMillis()).forEach { (label, at) ->
            app.store.insertMoment(Moment(clipPath = "", reason = "view", label = label, createdAt = at))
        }
        placeModel()
        // The index is built before the screen opens, so it finds the memories without indexing
        // them itself.
        MemoryIndex.ensureIndexed(app, EmbeddingModelManager.embedder(app)!!)
        val a = Robolectric.buildActivity(OnThisDayActivity::class.java).setup().get()
        idleUntil("the memories") { "Looking back…" !in a.texts() }
        // Each year header shows the year and how many memories it holds.
        assertTrue("${Calendar.getInstance().get(Calendar.YEAR) - 4} · 1" in a.texts())
        assertTrue("Glacier lake" in a.texts())
        assertFalse("Day after" in a.texts() || "Today's walk" in a.texts())
    }

    @Test fun aReminderSetsAnExactAlarmNotifiesWhenDueAndCancelRemovesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        a.field("What should I remind you about?").setText("Call the hut")
        // Zero minutes is outside 1–10080, so nothing is scheduled.
        a.field("e.g. 20").setText("0")
        a.click("Set reminder")
        assertEquals("Enter a reminder and minutes (1–10080).", ShadowToast.getTextOfLatestToast())
        assertTrue(alarms().scheduledAlarms.isEmpty())

        a.field("e.g. 20").setText("15")
        a.click("Set reminder")
        val alarm = alarms().peekNextScheduledAlarm()!!
        // The trigger must be 15 minutes away, give or take 5 seconds.
        assertEquals(15 * 60_000.0, (alarm.triggerAtMs - System.currentTimeMillis()).toDouble(), 5_000.0)
        // WINDOW_EXACT shows the alarm was set as an exact one.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertTrue("⏰ Call the hut" in a.texts())

        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        assertEquals("Call the hut", notifications().single().extras.getString(Notification.EXTRA_TEXT))

        // Cancelling removes both the alarm and the list entry.
        a.click("Cancel")
        assertTrue(alarms().scheduledAlarms.isEmpty())
        assertTrue("No reminders" in a.texts())
    }

    @Test fun searchMemoriesIndexesTheCapturesWithWhatTheirPhotosShow() {
        placeModel()
        val now = System.currentTimeMillis()
        photo(Color.RED, now - 7_200_000)
        photo(Color.BLUE, now - 3_600_000)
        app.store.insertNote(Note(text = "Left the keys at the hut", createdAt = now))
        val a = searchScreen()
        // Two photos and one note make three captures.
        idleUntil("the indexing") { ShadowToast.showedToast("Indexed 3 captures.") }
        assertTrue("Model ready · 3 memories indexed" in a.texts())
        a.field(search).setText("red")
        a.click("Search")
        idleUntil("the results") { "3 matches — best first:" in a.texts() }
        // The photos were labelled by their pixels (FrameIndex): the red one ranks first.
        val best = a.texts().first { it.startsWith("Shows: ") || it.startsWith("Left the keys") }
        assertTrue(best, best.startsWith("Shows: red. Photo (capture) taken"))
    }

    @Test fun anIndexThatStaysEmptyGetsOneBackfillNotOneAfterAnother() {
        placeModel()
        val a = searchScreen()
        // Opening with no captures still runs one backfill, which reports that nothing was left to
        // index.
        idleUntil("the backfill") { ShadowToast.shownToastCount() > 0 }
        // The pause and the extra idle give a second backfill time to show a toast of its own; the
        // count must stay at 1.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("All captures already indexed.", ShadowToast.getTextOfLatestToast())
        assertTrue("Model ready · 0 memories indexed" in a.texts())
    }

    @Test fun searchRanksByMeaningMoreLikeThisLeavesThePickOutAndTheQueryExtraSearchesAtStart() {
        placeModel()
        val notes = listOf("Keys on the kitchen table", "Sunset over the lake", "Swim in the lake at sunset")
        notes.forEach { app.store.insertNote(Note(text = it, createdAt = System.currentTimeMillis())) }
        MemoryIndex.ensureIndexed(app, EmbeddingModelManager.embedder(app)!!)
        // The query extra fills the field and runs the search on opening.
        val a = searchScreen("keys")
        assertEquals("keys", a.field(search).text.toString())
        idleUntil("the results") { "3 matches — best first:" in a.texts() }
        assertEquals("Keys on the kitchen table", a.texts().first { it in notes })

        a.field(search).setText("sunset over the lake")
        a.click("Search")
        // Waits until the sunset note ranks first, so "More like this" acts on it.
        idleUntil("the sunset results") { "3 matches — best first:" in a.texts() && a.texts().first { it in notes } == notes[1] }
        a.click("More like this")
        idleUntil("memories like it") { "2 matches — best first:" in a.texts() }
        // The chosen memory is left out; the other sunset note ranks above the one about keys.
        assertEquals(listOf(notes[2], notes[0]), a.texts().filter { it in notes })
    }

    @Test fun duplicatesDeleteAllButTheNewestAndCollectionsGroupAlikeMemories() {
        placeModel()
        // Shots within one minute describe alike; a month earlier, another picture.
        val at = (System.currentTimeMillis() / 60_000 - 5) * 60_000
        val older = photo(Color.RED, at)
        val newer = photo(Color.RED, at + 1_000)
        val other = photo(Color.BLUE, at - 30 * 86_400_000L)
        // Three moments 1 ms apart, all labelled Beach.
        repeat(3) { app.store.insertMoment(Moment(clipPath = "", reason = "scenery", label = "Beach", createdAt = at + it)) }
        val a = searchScreen()
        // Three photos and three moments make six captures.
        idleUntil("the indexing") { ShadowToast.showedToast("Indexed 6 captures.") }

        a.click("🔍 Duplicates")
        idleUntil("the duplicates") { "1 duplicate group(s):" in a.texts() }
        // Only the two red photos form a group; the blue one a month earlier does not.
        assertTrue("2 similar shots · 100% alike" in a.texts())
        a.click("Delete duplicates (keep newest)")
        idleUntil("the deletion") { ShadowToast.showedToast("Deleted 1 duplicate(s).") && "No duplicates found" in a.texts() }
        // Keeping the newest deletes the older photo's row and file, and it leaves the index with
        // five entries.
        assertEquals(setOf(newer.id, other.id), app.store.recentPhotos(10).map { it.id }.toSet())
        assertFalse(File(older.path).exists())
        assertTrue("Model ready · 5 memories indexed" in a.texts())

        a.click("🗂 Collections")
        idleUntil("the collections") { "1 collection(s):" in a.texts() }
        // The three Beach moments form the only collection.
        assertTrue("🗂 Beach days · 3" in a.texts())
    }

    /** The microphone: Robolectric's recorder writes nothing, this one [bytes] of audio when stopped. */
    @Implements(MediaRecorder::class)
    class TalkingMic : ShadowMediaRecorder() {
        /**
         * Writes the set number of zero bytes to the recorder's output file after the normal stop.
         */
        @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(ByteArray(bytes)) }
        /**
         * Shared by every instance; the test sets it before each recording.
         */
        companion object { var bytes = 0 }
    }

    /**
     * TalkingMic stands in for MediaRecorder in this test only.
     */
    @Config(shadows = [TalkingMic::class])
    @Test fun voiceMemoRecordsDiscardsATapPlaysAndDeletes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var player: MediaPlayer? = null
        // Keeps the last player the screen creates so its state can be checked.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        // Every media source reports a 3000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val a = Robolectric.buildActivity(VoiceMemoActivity::class.java).setup().get()
        // A zero-byte recording must be discarded as too short.
        TalkingMic.bytes = 0
        a.click("● Record")
        assertTrue("Recording… speak freely." in a.texts())
        a.click("■ Stop")
        assertTrue("Too short — discarded." in a.texts() && "No memos yet" in a.texts())

        // 8 × 1024 bytes is listed as "8 KB".
        TalkingMic.bytes = 8 * 1024
        a.click("● Record")
        a.click("■ Stop")
        assertTrue("Saved." in a.texts() && "8 KB" in a.texts())
        a.click("▶ Play")
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player!!).state)
        a.click("Delete")
        // Deleting a memo that is playing must release its player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player!!).state)
        assertTrue("No memos yet" in a.texts())
        assertTrue(File(a.filesDir, "voice_memos").listFiles()!!.isEmpty())

        // Leaving the screen mid-recording finishes the memo.
        val c = Robolectric.buildActivity(VoiceMemoActivity::class.java).setup()
        c.get().click("● Record")
        // Leaves the screen while recording; the memo must still be saved, with the byte count
        // still set at 8192.
        c.pause().stop().destroy()
        assertTrue("8 KB" in Robolectric.buildActivity(VoiceMemoActivity::class.java).setup().get().texts())
    }
}
