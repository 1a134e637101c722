/*
 * Robolectric tests that drive the home screen, the crash screen, Settings and several small
 * offline screens through their visible texts. Each test builds an activity with `setup()`,
 * clicks, taps or types into views found by their text, then checks the next started Intent, the
 * shared `app.store` and `app.settings`, or shadows of system services. Persistence is checked by
 * writing through one activity instance and reading back through a freshly built one, since all of
 * them share the one application object. The asserted strings, including glyphs and their double
 * spaces, have to match the screens character for character.
 */
package app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Switch
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.VoiceStyle
import com.garlerex.glasses.features.FeatureCatalog
import com.garlerex.glasses.ui.CompassActivity
import com.garlerex.glasses.ui.CrashReportActivity
import com.garlerex.glasses.ui.FirstAidActivity
import com.garlerex.glasses.ui.KidsModeActivity
import com.garlerex.glasses.ui.MainActivity
import com.garlerex.glasses.ui.PackingActivity
import com.garlerex.glasses.ui.ParkedCarActivity
import com.garlerex.glasses.ui.SettingsActivity
import java.io.File
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor

/** Home (with the POV card), the crash screen, Settings and the small offline screens. */
@RunWith(RobolectricTestRunner::class)
class HomeAndSettingsTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp
    /**
     * Each call builds a new MainActivity taken through create, start and resume, which lets a
     * test compare a fresh instance against state left by an earlier one.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Consumes the intent from the shadow's queue, so each call returns the next started activity,
     * or null when none is left.
     */
    private fun started(a: android.app.Activity): Intent? = shadowOf(a).nextStartedActivity
    /**
     * Simple class name of the target, e.g. "a.b.SettingsActivity" gives "SettingsActivity"; the
     * `!!` throws on an implicit intent, so use it only on explicit ones.
     */
    private fun Intent.screen() = component!!.className.substringAfterLast('.')

    @Test fun homeListsCategoriesInOrderKeepsOneCollapsedSearchesAndOpensSettings() {
        val first = home()
        // Every expanded category header starts with "▾", so this checks both that all headers are
        // expanded and that they follow FeatureCatalog.categories in order.
        assertEquals(FeatureCatalog.categories.map { "▾ $it" }, first.texts().filter { it.startsWith("▾") })
        // Collapsing turns the header's "▾" into "▸" and hides the category's rows; the second
        // MainActivity shows the same collapsed state, so it must be stored, while rows of other
        // categories stay visible.
        first.click("▾ Smarter AI")
        assertFalse("👁  AI eyes" in first.texts())
        val again = home()
        assertTrue("▸ Smarter AI" in again.texts())
        assertFalse("👁  AI eyes" in again.texts())
        assertTrue("🔍  Search memories" in again.texts())
        // Search reaches into collapsed categories and shows exactly the catalog's hits.
        again.field("Search features").setText("night sky")
        // Row labels are the glyph, two spaces and the title; filtering by them keeps only feature
        // rows, so the comparison checks both the set of hits and their order.
        val rows = FeatureCatalog.all.map { "${it.glyph}  ${it.title}" }
        assertEquals(FeatureCatalog.search("night sky").map { "${it.glyph}  ${it.title}" }, again.texts().filter { it in rows })
        // A query with no catalog hits must show the empty-state text instead of any rows.
        again.field("Search features").setText("zzqxw")
        assertTrue("No features match" in again.texts())
        again.click("⚙ Settings")
        assertEquals("SettingsActivity", started(again)!!.screen())
    }

    @Test fun povCardConnectsTheGlassesShowsTheLiveViewTakesAPhotoAndRunsATrip() {
        // Points this system property at a new, empty temporary directory before MainActivity is
        // built.
        System.setProperty("vista.glasses.frames", java.nio.file.Files.createTempDirectory("none").toString())
        val a = home()
        a.click("Connect glasses")
        // Connecting finishes off the main thread, so the test waits for the status text instead
        // of checking right after the click.
        idleUntil("the glasses") { a.textStarting("Glasses connected: ") != null }
        // The image views are collected once; the wait then succeeds as soon as any of them has a
        // drawable.
        val live = a.views().filterIsInstance<android.widget.ImageView>()
        idleUntil("the live view") { live.any { it.drawable != null } }
        a.click("📸 Take photo")
        idleUntil("the photo") { a.textStarting("Photo saved.") != null }
        // The photo taken from the card must be stored with kind "pov".
        assertEquals("pov", app.store.recentPhotos(1).single().kind)
        a.click("▶ Start trip")
        // Starting a trip starts VistaService; `nextStartedService` consumes that entry, just as
        // `nextStoppedService` below does for the stop.
        assertEquals("com.garlerex.glasses.service.VistaService", shadowOf(app).nextStartedService.component!!.className)
        // The active trip's id is kept so the test can show that ending it sets `endedAt` and
        // leaves the row in place.
        val trip = app.store.activeTrip()!!
        a.click("■ End trip")
        assertNull(app.store.activeTrip())
        assertTrue(app.store.allTrips().single { it.id == trip.id }.endedAt != null)
        assertEquals("com.garlerex.glasses.service.VistaService", shadowOf(app).nextStoppedService.component!!.className)
        a.click("Disconnect")
        idleUntil("the disconnect") { a.textStarting("Glasses not connected") != null }
    }

    @Test fun homeAsksAtFirstStartForTheManifestPermissionsNotGranted() {
        // RECORD_AUDIO is granted before home is built, so it must be left out of the start-time
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        val asked = shadowOf(home()).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in declared)
        // `declared - RECORD_AUDIO` keeps the manifest order, so the request must list every other
        // declared permission in that same order.
        assertEquals(declared - Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.toList())
    }

    @Test fun eachCatalogEntryOpensTheScreenItsRouteNames() {
        // Routes missing from this map are expected to open FeatureActivity with a "feature_id"
        // extra.
        val screens = mapOf("ai" to "AiEyesActivity", "gesture" to "GestureActivity", "journal/moments" to "JournalActivity",
            "journal/notes" to "JournalActivity", "searchmemories" to "SearchMemoriesActivity", "safety" to "SafetyActivity",
            "findmykeys" to "SearchMemoriesActivity", "goldenhour" to "GoldenHourActivity", "highlightreel" to "ReelActivity",
            "panorama" to "PanoramaActivity", "sendwhatisee" to "ShareActivity", "comedy" to "ComedyActivity", "translate" to "TranslateActivity",
            "phrasebook" to "TranslateActivity", "morningbrief" to "MorningBriefActivity", "reminders" to "RemindersActivity",
            "voicememo" to "VoiceMemoActivity", "parkedcar" to "ParkedCarActivity", "packing" to "PackingActivity",
            "lightplanner" to "LightPlannerActivity", "starparty" to "StarPartyActivity", "compass" to "CompassActivity",
            "firstaid" to "FirstAidActivity", "kidsmode" to "KidsModeActivity", "onthisday" to "OnThisDayActivity")
        // The permission request made at start counts as a started activity, so it is consumed
        // first; otherwise the first row would see it instead of its own intent.
        val home = home().also { started(it) } // the start-time permission request
        for (f in FeatureCatalog.all) {
            home.tap("${f.glyph}  ${f.title}")
            val i = started(home)
            // The "home" route stays on this screen and starts nothing.
            if (f.route == "home") { assertNull(i); continue }
            // The feature id is the failure message, so a failing case names its catalog entry.
            assertEquals(f.id, screens[f.route] ?: "FeatureActivity", i!!.screen())
            if (f.route !in screens) assertEquals(f.id, i.getStringExtra("feature_id"))
            // Only the notes route opens the journal on tab 1; every other intent must carry 0 or
            // no "tab" extra at all, since 0 is the default.
            assertEquals(f.id, if (f.route == "journal/notes") 1 else 0, i.getIntExtra("tab", 0))
            if (f.route == "findmykeys") assertEquals("keys", i.getStringExtra("query"))
        }
    }

    @Test fun crashHandlerWritesTheReportAndTheCrashScreenShowsAndCopiesIt() {
        // Calls the installed default handler directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("lens on fire"))
        // The handler must kill the process after starting CrashReportActivity with the log file's
        // path.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val i = shadowOf(app).nextStartedActivity
        assertEquals("CrashReportActivity", i.screen())
        val log = File(i.getStringExtra("crash_logpath")!!)
        assertTrue(log.readText().contains("java.lang.IllegalStateException: lens on fire"))
        val screen = Robolectric.buildActivity(CrashReportActivity::class.java, i).setup().get()
        assertTrue("Full log saved to:\n${log.path}" in screen.texts())
        screen.click("Copy error")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied text starts with the exception line and a blank line, so the error comes
        // before the rest of the log.
        assertTrue(clip, clip.startsWith("java.lang.IllegalStateException: lens on fire\n\n"))
    }

    /**
     * Weighted luminance from 0 to 255; white gives 255, pure red 255 × 299 / 1000 = 76, black 0.
     */
    private fun lum(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
    /**
     * Relies on each settings row placing the title text two levels below a ViewGroup whose child
     * at index 1 is the Switch; a layout change breaks every lookup.
     */
    private fun android.app.Activity.switchFor(title: String) = (text(title).parent.parent as ViewGroup).getChildAt(1) as Switch

    private fun ticksOnTap(aid: android.app.Activity): Boolean {
        // The "Choking" card is the text's grandparent; the result is whether tapping it performed
        // the VIRTUAL_KEY haptic.
        val card = aid.text("Choking").parent.parent as View
        card.performClick()
        return shadowOf(card).lastHapticFeedbackPerformed() == HapticFeedbackConstants.VIRTUAL_KEY
    }

    @Test fun appearanceSetInSettingsAppliesToSettingsTheNextScreenAndHomeOnItsReturn() {
        // The controller is kept so the same home instance can later be paused and resumed.
        val homeCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val plain = Robolectric.buildActivity(FirstAidActivity::class.java).setup().get()
        // Baseline size with the default appearance; the XL text size is checked as a ratio to it.
        val plainSize = plain.text("First-aid quick cards").textSize
        // Haptics start on, so the later Settings toggle turns them off.
        assertTrue(ticksOnTap(plain))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val backSize = settings.text("‹ Back").textSize
        settings.switchFor("Dark mode").performClick()
        settings.switchFor("Haptic feedback").performClick()
        settings.click("XL")
        settings.field("e.g. Alex").setText("Robin")
        settings.click("Save name")
        var next = Robolectric.buildActivity(FirstAidActivity::class.java).setup().get()
        val bg = (next.window.decorView.background as ColorDrawable).color
        val title = next.text("First-aid quick cards")
        // Dark mode: a background luminance under 60 with title text above 150.
        assertTrue(lum(bg) < 60 && lum(title.currentTextColor) > 150)
        // XL scales text to 1.3 times the default size, within 0.01.
        assertEquals(1.3f, title.textSize / plainSize, 0.01f)
        assertFalse(ticksOnTap(next))
        // Settings' own header takes the new palette and size with the rest of the page.
        assertTrue(lum(settings.text("Settings").currentTextColor) > 150)
        assertEquals(1.3f, settings.text("‹ Back").textSize / backSize, 0.01f)
        // High contrast on top of dark mode makes the title pure white.
        settings.switchFor("High contrast").performClick()
        next = Robolectric.buildActivity(FirstAidActivity::class.java).setup().get()
        assertEquals(Color.WHITE, next.text("First-aid quick cards").currentTextColor)
        // Home, opened before, shows the new look and name when it comes back.
        val home = homeCtl.pause().resume().get()
        assertTrue(lum((home.window.decorView.background as ColorDrawable).color) < 60)
        // The greeting ends with ", " and the saved name.
        assertTrue(home.texts().any { it.endsWith(", Robin") } && Color.WHITE == home.text("VISTA").currentTextColor)
    }

    @Test fun settingsKeepCameraSourceEmergencyContactAndComedyStyle() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click("Phone")
        settings.click("Sarcastic friend")
        settings.field("Name").setText("Sam")
        // The number is typed with spaces around it and must be stored trimmed.
        settings.field("Phone number").setText(" +15550100 ")
        settings.click("Save emergency contact")
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue("● Phone" in again.texts() && "● Sarcastic friend" in again.texts())
        assertEquals("Sam" to "+15550100", again.field("Name").text.toString() to again.field("Phone number").text.toString())
        // The camera choice is stored as the id "phone", and the comedy style as an id that
        // VoiceStyle.fromId maps back to SARCASTIC.
        assertEquals("phone", app.settings.cameraSource())
        assertEquals(VoiceStyle.SARCASTIC, VoiceStyle.fromId(app.settings.comedyVoiceStyle()))
    }

    @Test fun compassShowsTheLiveHeadingAndTurnsTheShortWayPastNorth() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val compass = Robolectric.buildActivity(CompassActivity::class.java).setup().get()
        // The screen must register for the rotation-vector sensor while it is resumed.
        assertTrue(shadowOf(sensors).hasListener(compass, rotation))
        // The phone turned about its vertical axis so its top faces [deg]; the needle's readings meanwhile.
        fun face(deg: Double): List<Int> = (1..30).map {
            // Wraps deg into [-180, 180) and halves its negation: 350 gives -10, so the half-angle
            // is 5°; 90 gives 90, so it is -45°.
            val half = Math.toRadians(-((deg + 180) % 360 - 180) / 2)
            // A rotation vector whose only component is z = sin(half) is a pure turn about the
            // vertical axis.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, sin(half).toFloat())).build())
            // Exactly one text may end in "°"; it holds the current heading as a whole number.
            compass.texts().single { it.endsWith("°") }.removeSuffix("°").toInt()
        }
        // After 30 events the reading must have reached the target exactly.
        assertEquals(90, face(90.0).last())
        assertTrue("E" in compass.texts())
        assertEquals(350, face(350.0).last())
        val past = face(10.0)
        assertEquals(10, past.last())
        // Going from 350 to 10, every reading stays within 350–360 or 0–10, so the needle crosses
        // north rather than swinging back through 180.
        assertTrue(past.toString(), past.all { it <= 10 || it >= 350 })
        assertTrue("N" in compass.texts())
    }

    @Test fun firstAidCardsOpenAndClose() {
        val aid = Robolectric.buildActivity(FirstAidActivity::class.java).setup().get()
        val step = "2. Stand behind, wrap arms around the waist."
        // Steps stay hidden until their card is tapped, and a second tap hides them again.
        assertFalse(step in aid.texts())
        aid.tap("Choking")
        assertTrue(step in aid.texts())
        // Opening Choking must not reveal this line.
        assertFalse("1. Call emergency services." in aid.texts())
        aid.tap("Choking")
        assertFalse(step in aid.texts())
    }

    @Test fun kidsModeTilesOpenTheirScreens() {
        val kids = Robolectric.buildActivity(KidsModeActivity::class.java).setup().get()
        // Each tile is tapped and its started intent consumed before the next one, so the list
        // follows the order of the taps.
        val opened = listOf("Ask AI eyes", "Funny caption", "Treasure hunt", "Search memories").map { kids.tap(it); started(kids)!! }
        assertEquals(listOf("AiEyesActivity", "ComedyActivity", "FeatureActivity", "SearchMemoriesActivity"), opened.map { it.screen() })
        // The treasure hunt has no screen of its own and opens FeatureActivity with "treasure" as
        // its feature id.
        assertEquals("treasure", opened[2].getStringExtra("feature_id"))
    }

    @Test fun packingChecklistIsKeptPerTripTypeAndResets() {
        // The text view found for an item is itself the CheckBox.
        fun android.app.Activity.tick(item: String) = (text(item) as CheckBox).performClick()
        var packing = Robolectric.buildActivity(PackingActivity::class.java).setup().get()
        packing.tick("Boots (broken in)")
        // Hiking is the list shown on opening; the counter reads ticked over total for the current
        // trip type.
        assertTrue("Hiking · 1/11 packed" in packing.texts())
        packing.click("Beach"); packing.tick("Towel")
        assertTrue("Beach · 1/9 packed" in packing.texts())
        // A new instance shows Hiking with its tick, so ticks are stored per trip type.
        packing = Robolectric.buildActivity(PackingActivity::class.java).setup().get()
        assertTrue("Hiking · 1/11 packed" in packing.texts())
        assertTrue((packing.text("Boots (broken in)") as CheckBox).isChecked)
        // Reset clears only the selected type: Beach drops to 0 while Hiking keeps its 1.
        packing.click("Beach"); packing.click("Reset checklist")
        assertTrue("Beach · 0/9 packed" in packing.texts())
        packing.click("Hiking")
        assertTrue("Hiking · 1/11 packed" in packing.texts())
    }

    @Test fun parkedCarSavesTheSpotNavigatesBackAndClears() {
        var parked = Robolectric.buildActivity(ParkedCarActivity::class.java).setup().get()
        parked.click("📍 Save parking spot")
        // Without the permission the first save only requests fine location, and no spot is saved.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(parked).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.6062; longitude = -122.3321 })
        parked.click("📍 Save parking spot")
        parked = Robolectric.buildActivity(ParkedCarActivity::class.java).setup().get()
        // The spot is shown with five decimals, while the geo URI carries the raw coordinates.
        assertTrue("47.60620, -122.33210" in parked.texts())
        parked.click("🧭 Navigate back")
        val nav = started(parked)!!
        assertEquals(Intent.ACTION_VIEW, nav.action)
        assertTrue(nav.dataString!!, nav.dataString!!.startsWith("geo:47.6062,-122.3321"))
        parked.click("Clear spot")
        assertTrue("No spot saved" in parked.texts())
    }
}
