/*
 * Drives the app's AI screens under Robolectric with no cloud key, so the answers shown come from
 * the on-device paths. Each test feeds the glasses a drawn 640x480 bitmap through
 * app.connectGlasses, opens a screen with start, then clicks and types by visible label. It waits
 * on background work with idleUntil before it reads the screen's texts, the Intents the screen
 * started, or what the newest TextToSpeech was asked to say. The hand tests first put a sized
 * model file where MpModels looks for it. A system property set by a test is cleared in a finally
 * block.
 */
package app

import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.MpModels
import com.garlerex.glasses.ai.VoiceStyle
import com.garlerex.glasses.data.SettingsStore
import com.garlerex.glasses.ui.AiEyesActivity
import com.garlerex.glasses.ui.ComedyActivity
import com.garlerex.glasses.ui.FeatureActivity
import com.garlerex.glasses.ui.GestureActivity
import com.garlerex.glasses.ui.MorningBriefActivity
import com.garlerex.glasses.ui.PanoramaActivity
import com.garlerex.glasses.ui.RemindersActivity
import com.garlerex.glasses.ui.SearchMemoriesActivity
import com.garlerex.glasses.ui.ShareActivity
import com.garlerex.glasses.ui.StarPartyActivity
import com.garlerex.glasses.ui.TranslateActivity
import com.garlerex.glasses.ui.VoiceMemoActivity
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The AI screens on-device, without a cloud key. */
@RunWith(RobolectricTestRunner::class)
class AiScreensTest {
    /**
     * A getter, not a stored value, so each use returns the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp
    /**
     * The skin tone used by both hand() and the face picture in the share test.
     */
    private val skin = Color.rgb(224, 172, 138)

    /**
     * Puts each pair in the Intent as a string extra and runs the activity through setup, so
     * onCreate, onStart and onResume have all run before the test touches its views.
     */
    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /** What the newest TextToSpeech (the app's, or the screen's own) was asked to say. */
    private fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** A 640x480 picture (the glasses' stream size) on [bg], drawn by [draw]. */
    private fun picture(bg: Int = Color.WHITE, draw: Canvas.(Paint) -> Unit) =
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(bg); Canvas(this).draw(Paint()) }
    /**
     * A 200x150 red rectangle near the frame's centre; the answer tests expect the detector to
     * report it as "red box".
     */
    private fun redBox() = picture { p -> p.color = Color.RED; drawRect(220f, 160f, 420f, 310f, p) }

    /** An open palm (five fingers apart, thumb lowest on the left) or a fist with its wrist below. */
    private fun hand(open: Boolean) = picture(Color.rgb(20, 30, 90)) { p ->
        p.color = skin
        // Open hand: a 160x160 palm from x 240 to 400 and y 240 to 400, with five 16 px fingers
        // rising from its top edge at y 240.
        if (open) {
            drawRect(240f, 240f, 400f, 400f, p)
            // Finger i spans x 248+32i to 264+32i, so i=0 covers 248..264 and i=4 covers 376..392;
            // the tops 160, 100, 80, 100 and 128 make the leftmost finger the shortest and the
            // middle one the tallest.
            listOf(160f, 100f, 80f, 100f, 128f).forEachIndexed { i, top -> drawRect(248f + 32 * i, top, 264f + 32 * i, 240f, p) }
        } else { drawRect(240f, 240f, 400f, 360f, p); drawRect(280f, 360f, 360f, 460f, p) }
    }

    /** The hand model where MpHands looks for it (its size is all the stand-in needs). */
    private fun handModel() = MpModels.handsFile(app).apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(1_500_000) } }

    /**
     * Every command goes through the same field and button; the routing commands are checked by
     * the Intent they start, and the in-place ones by the reply line and what the store holds.
     */
    @Test fun commandBarRunsRoutinesRemindersTimersSearchNotesAndCapture() {
        // Connected before the screen starts, so the photo commands have a frame to capture.
        app.connectGlasses(redBox())
        val a = start(AiEyesActivity::class.java)
        // Returns the next activity the screen started after the click, or null when the command
        // was handled on the screen itself.
        fun run(command: String): Intent? {
            a.field("Try: \"remind me in 20 min\" · \"take a photo\" · \"search sunset photos\"").setText(command)
            a.click("Run command")
            return shadowOf(a).nextStartedActivity
        }
        assertEquals(MorningBriefActivity::class.java.name, run("Start my morning routine")!!.component!!.className)
        a.text("Morning routine: morning briefing → calendar briefing")
        val remind = run("Remind me to call mom in 2 hours")!!
        assertEquals(RemindersActivity::class.java.name, remind.component!!.className)
        // "in 2 hours" must arrive as 2 x 60 = 120 minutes, and the text as just the task, without
        // "Remind me to" or the time phrase.
        assertEquals("call mom" to 120, remind.getStringExtra("prefill_text") to remind.getIntExtra("prefill_mins", 0))
        val timer = run("timer for 10 min")!!
        // A timer has no task of its own, so its prefill text is "Timer", and "10 min" passes
        // through as 10.
        assertEquals("Timer" to 10, timer.getStringExtra("prefill_text") to timer.getIntExtra("prefill_mins", 0))
        val search = run("search memories of sunset")!!
        assertEquals(SearchMemoriesActivity::class.java.name to "sunset", search.component!!.className to search.getStringExtra("query"))
        run("Note: tent pegs are in the blue bag")
        // The note is saved in the background, so the reply line is awaited before the store is
        // read.
        idleUntil("the note") { a.textStarting("📝 Note saved.") != null }
        assertEquals(listOf("tent pegs are in the blue bag"), app.store.notes().map { it.text })
        // A note the store can't keep (its table damaged) and a photo the gallery can't take are not reported as saved.
        java.io.File(app.filesDir, "vista_store/notes.json").writeText("[{")
        run("Note: spare stove")
        idleUntil("the failed note") { a.textStarting("Couldn't save the note.") != null }
        // Row 1 is the first image the resolver inserts; its stream throws on the first byte
        // written, so only the first capture fails, and the retry below goes through.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
            object : java.io.OutputStream() { override fun write(b: Int) = throw java.io.IOException("storage full") })
        run("Take a photo")
        idleUntil("the failed photo") { a.textStarting("Couldn't save the photo.") != null }
        run("Take a photo")
        idleUntil("the photo") { a.textStarting("📷 Photo captured") != null }
        // The spoken line is a plain sentence, while the screen's line starts with the camera
        // emoji.
        assertEquals("Photo captured.", spoken().last())
        run("What is this?")
        // A question starts no screen; the bar points the user to the AI field below.
        a.text("That's a question for the AI — ask it below. 👇")
    }

    @Test fun describeMyViewAnswersOnDeviceWithTheContextPrefixAndSpeaksIt() {
        // Set before the screen starts, so that it reads them; the regex below expects "Answer in
        // French." and "(near home base)" in the prefix.
        app.settings.setResponseLanguage("French")
        app.settings.setHomeLatLng("51.5,-0.12")
        val a = start(AiEyesActivity::class.java)
        a.click("Describe my view")
        // Without glasses: a hint, and the button works again.
        idleUntil("the no-frame hint") { a.textStarting("No frame from the glasses") != null && a.text("Describe my view").isEnabled }
        // Connected only after the first press, which shows that the same running screen picks up
        // a frame.
        app.connectGlasses(redBox())
        a.click("Describe my view")
        idleUntil("the answer") { a.textStarting("via ") != null }
        assertEquals("via on-device ML Kit", a.textStarting("via ")!!.text)
        val answer = a.textStarting("[general — on-device ML Kit]")!!.text.toString()
        // \w+day matches any weekday and the group matches any of four parts of the day, so the
        // check does not depend on when the test runs; the bracketed context comes before the
        // fixed instruction.
        val asked = Regex("""Your question: "\[Context: \w+day (morning|afternoon|evening|night) \(near home base\)\.] Answer in French\. Describe what you see in detail\."""")
        assertTrue(answer, asked.containsMatchIn(answer) && answer.contains("I detect: red box"))
        // The whole answer, prefix included, is what gets spoken.
        assertEquals(answer, spoken().last())
    }

    @Test fun featureScreenRunsItsHeroLensWithFeedbackFollowUpsAndLastGoodAnswerAndKeepsALogbook() {
        app.connectGlasses(redBox())
        // The feature id picks the lens; "fishing" gives answers headed "[fish — on-device ML
        // Kit]".
        val a = start(FeatureActivity::class.java, FeatureActivity.EXTRA_FEATURE_ID to "fishing")
        a.click("Log this catch")
        a.text("Done — log this catch.")
        // A quick action shows "Done — …" and speaks its own button label.
        assertEquals("Log this catch", spoken().last())

        fun answer() = a.textStarting("[fish — on-device ML Kit]")?.text?.toString()
        a.click("Look & answer")
        idleUntil("the answer") { answer() != null }
        // The on-device answer echoes the prompt, so the lens question and its length limit can be
        // read back from the answer.
        assertTrue(answer(), answer()!!.contains("Identify this fish… Keep your answer to about 3 sentences."))
        a.click("👍 Helpful")
        assertEquals("Got it — I'll answer more like this.", ShadowToast.getTextOfLatestToast())
        // A follow-up chip asks its question; the 👍 asks for one sentence more.
        a.click("Good to eat?")
        idleUntil("the follow-up") { answer()?.contains("Good to eat?") == true }
        val good = answer()!!
        assertTrue(good, good.contains("Keep your answer to about 4 sentences."))
        // When the AI fails (settings it can't read), the last good answer is offered.
        app.getSharedPreferences("vista_settings", 0).edit().putInt("vision_provider", 1).commit()
        a.click("Look & answer")
        // Only the ending of the failure line is fixed: it must end with the exact text of the
        // follow-up answer kept above.
        idleUntil("the failure") { a.views().any { it is TextView && it.text.endsWith("Last good answer: $good") } }

        a.field("New entry…").setText("Rainbow trout, 41 cm")
        a.click("Log it")
        idleUntil("the entry") { a.textStarting("• Rainbow trout, 41 cm") != null }
        // A different id opens a different lens, which shows its own "Waypoint clues…" text.
        start(FeatureActivity::class.java, FeatureActivity.EXTRA_FEATURE_ID to "treasure").text("Waypoint clues…")
    }

    @Test fun readMyHandNamesAnOpenPalmRunsItsShortcutAndExplainsIt() {
        // The model file is in place before the screen starts.
        handModel()
        app.connectGlasses(hand(open = true))
        val a = start(GestureActivity::class.java)
        // The shortcut editor: Open palm's action cycles none → capture → voice memo and is kept.
        fun palmAction() = (a.text("Open palm").parent as ViewGroup).getChildAt(1) as TextView
        // Two clicks from none: first capture, then voice memo.
        palmAction().performClick(); palmAction().performClick()
        assertEquals("🎙 Open voice memo", palmAction().text)
        // Kept as a JSON object that maps each gesture name to its action id.
        assertEquals("voicememo", JSONObject(app.settings.gestureShortcuts()).getString("Open palm"))

        a.click("Read my hand")
        idleUntil("the reading") { a.textStarting("Open palm  ·") != null }
        // The gesture and the hand are joined by two spaces, a dot and two spaces; the spoken form
        // puts the hand first.
        assertEquals("Open palm  ·  Right hand", a.textStarting("Open palm  ·")!!.text)
        assertEquals("Right hand: Open palm", spoken().last())
        // The run button's label names the chosen shortcut, so it only matches after the edit
        // above.
        a.click("▶ Run shortcut: 🎙 Open voice memo")
        assertEquals(VoiceMemoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.click("What does this mean?")
        idleUntil("the explanation") { a.textStarting("AI take") != null }
        assertEquals("AI take (on-device ML Kit)", a.textStarting("AI take")!!.text)
        // The question to the AI carries what the hand tracker saw, and the on-device answer
        // quotes it.
        assertTrue(a.textStarting("[gesture — on-device ML Kit]")!!.text.contains("The on-device hand tracker sees: Right hand, Open palm."))
    }

    @Test fun withThePhoneCameraTheTakenPhotoIsReadAndAFistNamed() {
        handModel()
        // With the phone as the source, "Read my hand" starts the camera app for a result instead
        // of reading a glasses frame.
        app.settings.setCameraSource(SettingsStore.SOURCE_PHONE)
        val a = start(GestureActivity::class.java)
        a.click("Read my hand")
        // The camera is started after background work, so the test peeks until it shows up and
        // only then takes it.
        idleUntil("the camera app") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera app writes the photo through the FileProvider Uri, then answers OK.
        app.contentResolver.openOutputStream(out)!!.use { hand(open = false).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result carries no data; the photo is already at the EXTRA_OUTPUT Uri, and the screen
        // reads it from there.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        idleUntil("the reading") { a.textStarting("Fist  ·") != null }
    }

    @Test fun roastThisViewRiffsOnWhatTheDetectorsSawAndSpeaksItInTheChosenStyle() {
        // Set before the screen starts; "SARCASTIC" is the enum name of the VoiceStyle checked
        // below.
        app.settings.setComedyVoiceStyle("SARCASTIC")
        app.connectGlasses(redBox())
        val a = start(ComedyActivity::class.java)
        a.click("Roast this view")
        idleUntil("the roast") { a.textStarting("via ") != null }
        assertEquals("via on-device Gemini Nano", a.textStarting("via ")!!.text)
        // single(): exactly one TextView holds the detectors' summary, and that text is the roast.
        val roast = a.views().filterIsInstance<TextView>().single { it.text.contains("Objects: red box") }.text.toString()
        assertEquals(roast, spoken().last())
        assertTrue(roast, roast.contains(VoiceStyle.SARCASTIC.blurb))  // the style's tone, not its id
        // The engine speaks with the style's pitch and rate (it keeps them in hundredths).
        val engine = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        val style = VoiceStyle.SARCASTIC
        // For example, a pitch of 1.25 is expected as 125, and toInt drops any further fraction.
        assertEquals((style.pitch * 100).toInt() to (style.rate * 100).toInt(), engine.getInt("pitch") to engine.getInt("rate"))
    }

    @Test fun panoramaReadsUpToEightViewsWithTheirTextAndNarratesTheSweep() {
        // Black bold "EXIT" on the left for the text reader and a blue square at the top right for
        // the detector; every capture sees this same frame.
        app.connectGlasses(picture { p ->
            p.color = Color.BLACK; p.textSize = 110f; p.isFakeBoldText = true; drawText("EXIT", 40f, 300f, p)
            p.color = Color.BLUE; drawRect(440f, 30f, 600f, 150f, p)
        })
        val a = start(PanoramaActivity::class.java)
        // Nine presses: each of the first eight waits for its "View n captured"; the ninth is not
        // awaited, since no ninth view should appear.
        repeat(9) { i ->
            a.click("Capture view")
            if (i < 8) idleUntil("view ${i + 1}") { a.textStarting("View ${i + 1} captured") != null }
        }
        // Exactly eight labels, "View 1" to "View 8", after nine presses.
        assertEquals((1..8).map { "View $it" }, a.texts().filter { it.matches(Regex("View \\d")) })
        val read = a.texts().filter { it.contains(" • reads: ") }
        // Each of the eight view lines carries both the detected object and the text that was
        // read.
        assertTrue(read.toString(), read.size == 8 && read.all { it.contains("blue box") && it.contains("reads: \"EXIT\"") })
        a.click("Narrate the sweep")
        idleUntil("the narration") { a.textStarting("Narrated via") != null }
        val narration = a.views().filterIsInstance<TextView>().first { it.text.contains("View 1: scene=") }.text.toString()
        assertTrue(narration, narration.contains("subjects=blue box"))
        assertEquals(narration, spoken().last())
        // Without Nano the vision AI narrates, under the panorama lens's own prompt.
        System.setProperty("vista.nano", "off")
        // Cleared in finally, so a failed wait does not leave Nano off for the later tests in the
        // same JVM.
        try {
            a.click("Narrate the sweep")
            idleUntil("the lens narration") { a.texts().any { it.startsWith("[panorama — on-device ML Kit]") } }
        } finally { System.clearProperty("vista.nano") }
    }

    /**
     * Captures a frame with the face pixelated, writes a caption from the labels, and checks both
     * share paths: the chooser and a default messaging app.
     */
    @Test fun shareCapturesWithTheFacePixelatedCaptionsFromLabelsAndSendsIt() {
        // A face: a skin square in 2-pixel stripes of two tones, so each pixel differs from one beside it.
        app.connectGlasses(picture(Color.rgb(40, 120, 60)) { p ->
            for (x in 240 until 400 step 2) { p.color = if (x % 4 == 0) skin else Color.rgb(190, 130, 100); drawRect(x.toFloat(), 160f, x + 2f, 320f, p) }
        })
        // Robolectric has no MediaStore: its resolver numbers the inserted rows; the picture's bytes land here.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), java.io.ByteArrayOutputStream())
        val a = start(ShareActivity::class.java)
        // The screen's only switch is turned on before the capture; the stripe count below expects
        // the face pixelated.
        a.views().filterIsInstance<Switch>().single().isChecked = true
        a.click("Capture this view")
        idleUntil("the capture") { a.textStarting("Frame captured") != null }
        val shot = (a.views().filterIsInstance<ImageView>().single { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
        // Worked count along row 240, x 244 to 394: unpixelated, the 2 px stripes change colour at
        // every odd x (245, 247 … 393), which is 75 changes; blocks of one colour must bring this
        // down to at most 12.
        val changes = (244 until 395).count { x -> shot.getPixel(x, 240) != shot.getPixel(x + 1, 240) }
        assertTrue("$changes colour changes across the face", changes <= 12)

        a.click("Write caption")
        idleUntil("the caption") { a.textStarting("Spotted: ") != null }
        val caption = a.textStarting("Spotted: ")!!.text.toString()
        // A caption built from the labels ends with " #VISTA".
        assertTrue(caption, caption.endsWith(" #VISTA"))
        @Suppress("DEPRECATION")
        fun sent(button: String): Intent {
            a.click(button)
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertTrue(it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null) }
        }
        assertEquals(caption, sent("Share…").getStringExtra(Intent.EXTRA_TEXT))
        // Without a default messaging app, "Text it" also goes through the chooser, with its own
        // fixed message.
        assertEquals("Look at this — sent from VISTA.", sent("Text it").getStringExtra(Intent.EXTRA_TEXT))
        // With a default messaging app, the photo goes to it attached.
        val sms = ComponentName("org.example.sms", "org.example.sms.Compose")
        // Registers an activity that takes both smsto: and image sends, then makes its package the
        // default SMS app; "Text it" then sends to it directly, with no chooser.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(sms)
            addIntentFilterForActivity(sms, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("smsto") })
            addIntentFilterForActivity(sms, IntentFilter(Intent.ACTION_SEND, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.sms")
        a.click("Text it")
        val text = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "org.example.sms", text.action to text.`package`)
        @Suppress("DEPRECATION")
        assertNotNull(text.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test fun starPartyCountsDownToTheNearestShowerOfItsCalendarAndOpensTheNightSkyLens() {
        val a = start(StarPartyActivity::class.java)
        // Read once, so every hoursTo call measures from the same moment the screen's countdown
        // was built near.
        val now = System.currentTimeMillis()
        /** The next 02:00 peak of a calendar row's "peaks MMM d", in hours from now. */
        fun hoursTo(name: String): Long {
            val date = ((a.text("☄️ $name").parent as ViewGroup).getChildAt(1) as TextView).text.removePrefix("peaks ")
            val peak = Calendar.getInstance().apply {
                // SimpleDateFormat parses without a year (1970), so the year is set to this one,
                // or the next if that peak has passed; e.g. a peak 2 days, 5 hours and 40 minutes
                // ahead gives 53, and the banner "in 2 days, 5 hours" gives 2 x 24 + 5 = 53.
                time = SimpleDateFormat("MMM d HH:mm", Locale.US).parse("$date 02:00")!!
                set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
                if (timeInMillis < now) add(Calendar.YEAR, 1)
            }
            return (peak.timeInMillis - now) / 3_600_000
        }
        // Row titles start with "☄️ "; the "☄️ Next peak" banner is left out, and eight showers
        // remain.
        val names = a.texts().filter { it.startsWith("☄️ ") && !it.startsWith("☄️ Next") }.map { it.removePrefix("☄️ ") }
        assertEquals(8, names.size)
        val next = a.textStarting("☄️ Next peak: ")!!.text.removePrefix("☄️ Next peak: ").toString()
        // The banner must name the row whose peak is the fewest hours away.
        assertEquals(names.minBy { hoursTo(it) }, next)
        val (days, hours) = Regex("""in (\d+) days, (\d+) hours · peak rate ~\d+/hr""").matchEntire(a.textStarting("in ")!!.text)!!.destructured
        assertEquals(hoursTo(next), days.toLong() * 24 + hours.toLong())
        a.click("Open night-sky ID")
        val lens = shadowOf(a).nextStartedActivity
        // The night-sky lens is FeatureActivity opened with "nightsky" under the key "feature_id".
        assertEquals(FeatureActivity::class.java.name to "nightsky", lens.component!!.className to lens.getStringExtra("feature_id"))
    }

    @Test fun phrasebookTranslatesOfflineAndSpeaksInTheTargetLanguage() {
        val a = start(TranslateActivity::class.java)
        // "Français" appears more than once; the second one is clicked, and the French speech
        // below shows that it set the target language.
        a.views().filterIsInstance<TextView>().filter { it.text == "Français" }[1].performClick()
        // The leading and trailing spaces and the capital letter still match the phrasebook entry.
        a.field("Type a phrase…").setText("  Where is the bathroom ")
        a.click("Translate")
        a.text("où sont les toilettes"); a.text("Offline phrasebook ✓")
        a.click("🔊 Speak it")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Spoken with Locale.FRENCH, not in the device's language.
        assertEquals("où sont les toilettes" to Locale.FRENCH, tts.lastSpokenText to tts.currentLanguage)
        // Beyond the phrasebook, without a key: sent to Settings.
        a.field("Type a phrase…").setText("Where is the train station")
        a.click("Translate")
        assertTrue(a.textStarting("Not in the offline phrasebook, and no Gemini key is saved.") != null)
    }
}
