package app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.HandModelStatus
import com.garlerex.glasses.ai.MpHands
import com.garlerex.glasses.ai.MpModels
import com.garlerex.glasses.ai.semantic.EmbeddingModelManager
import com.garlerex.glasses.cloud.StandInServer
import com.garlerex.glasses.service.RifeModel
import com.garlerex.glasses.ui.AiEyesActivity
import com.garlerex.glasses.ui.GestureActivity
import com.garlerex.glasses.ui.SearchMemoriesActivity
import com.garlerex.glasses.ui.SettingsActivity
import com.garlerex.glasses.ui.ShareActivity
import com.garlerex.glasses.ui.TranslateActivity
import com.garlerex.glasses.ui.VoiceMemoActivity
import com.garlerex.glasses.update.AppUpdater
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The cloud answers, from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp
    /**
     * A fresh temporary folder for each test instance, handed to the server as its file root.
     */
    private val folder = Files.createTempDirectory("cloud").toFile()

    /**
     * Runs after every test, pass or fail, so each test starts its own server.
     */
    @After fun stop() = StandInServer.stop()

    @Test fun keyTestAcceptsTheServersKeyRefusesAnotherAndReportsNoServer() {
        // The server accepts only this key; base is the address it answers on, kept for the
        // unreachable case below.
        val base = StandInServer.start("good-key-123", folder)
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Pastes the key, starts the test, and waits until the status row no longer starts with
        // "Testing", then returns its final text; the same view is kept, since its text changes in
        // place.
        fun test(provider: String, key: String): String {
            s.field("Paste $provider key").setText(key)
            s.text("Test $provider key").performClick()
            val status = s.text("Testing $provider key…")
            idleUntil("the $provider key test") { !status.text.startsWith("Testing") }
            return status.text.toString()
        }
        assertTrue(test("Gemini", "good-key-123").startsWith("✓ Key works"))
        assertTrue(test("Muse", "good-key-123").startsWith("✓ Key works"))
        assertEquals("✗ Invalid API key (rejected by server)", test("Gemini", "wrong-key-456"))
        StandInServer.stop()
        System.setProperty("vista.endpoint", base)
        // With the server stopped, its old address is set as vista.endpoint, so the request finds
        // nothing to connect to and the status reports the network as unreachable.
        assertEquals("✗ Network unreachable — check connection", test("Gemini", "good-key-123"))
    }

    /**
     * 640x480 pixels: index % 640 is the column, so the left 320 columns are blue and the right
     * 320 yellow.
     */
    private fun connectGlasses() = app.connectGlasses(
        Bitmap.createBitmap(IntArray(640 * 480) { if (it % 640 < 320) Color.BLUE else Color.YELLOW }, 640, 480, Bitmap.Config.ARGB_8888))

    @Test fun describeMyViewShowsTheServersAnswerViaTheGeminiModel() {
        StandInServer.start("k-eyes-1", folder)
        app.settings.setGeminiApiKey("k-eyes-1")
        connectGlasses()
        val a = Robolectric.buildActivity(AiEyesActivity::class.java).setup().get()
        a.text("Describe my view").performClick()
        idleUntil("the answer") { a.textStarting("via ") != null }
        // The source line names the Gemini model from settings, not a fixed string.
        assertEquals("via ${app.settings.geminiModel()}", a.textStarting("via ")!!.text)
        val answer = a.textStarting("[stand-in server]")!!.text.toString()
        // The reply echoes the prompt and reports that the frame arrived as image/jpeg.
        assertTrue(answer, answer.contains("Describe what you see in detail.") && answer.contains("Received image/jpeg data of"))
    }

    @Test fun captionIsPolishedByGeminiWithAKey() {
        StandInServer.start("k-share-1", folder)
        app.settings.setGeminiApiKey("k-share-1")
        connectGlasses()
        val a = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
        a.text("Capture this view").performClick()
        idleUntil("the capture") { a.textStarting("Frame captured") != null }
        a.text("Write caption").performClick()
        // With a key, the caption shown is the server's reply.
        idleUntil("the caption") { a.textStarting("[stand-in server]") != null }
    }

    @Test fun translateBeyondThePhrasebookShowsGeminisText() {
        StandInServer.start("k-tr-1", folder)
        app.settings.setGeminiApiKey("k-tr-1")
        val a = Robolectric.buildActivity(TranslateActivity::class.java).setup().get()
        a.field("Type a phrase…").setText("Where is the train station")
        a.text("Translate").performClick()
        idleUntil("the translation") { a.textStarting("[stand-in server]") != null }
        // The phrase is sent in quotes in the prompt, and the screen names Gemini as its source.
        assertTrue(a.textStarting("[stand-in server]")!!.text.contains("\"Where is the train station\""))
        a.text("via Gemini")
    }

    @Test fun voiceMemoTranscriptionSendsTheAudio() {
        StandInServer.start("k-vm-1", folder)
        app.settings.setGeminiApiKey("k-vm-1")
        // A 3210-byte memo in voice_memos; the reply must report exactly 3210 audio/mp4 bytes, so
        // the whole file is sent.
        File(app.filesDir, "voice_memos").apply { mkdirs() }.resolve("memo_1.m4a").writeBytes(ByteArray(3210) { it.toByte() })
        val a = Robolectric.buildActivity(VoiceMemoActivity::class.java).setup().get()
        a.text("✨ Transcribe").performClick()
        idleUntil("the transcript") { a.textStarting("[stand-in server]") != null }
        assertTrue(a.textStarting("[stand-in server]")!!.text.contains("Received audio/mp4 data of 3210 bytes."))
    }
}

/** The model downloads and the app update. Files come from the stand-in server's folder. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp
    private val folder = Files.createTempDirectory("hosts").toFile()

    @After fun stop() = StandInServer.stop()

    /** A sparse file of [size] bytes at the path [url] names below the server's folder. */
    private fun host(url: String, size: Long) = File(folder, java.net.URL(url).path).apply {
        // setLength gives the file its size without writing its bytes; only the URL's path is
        // used, so the host does not matter.
        parentFile.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) }
    }

    @Test fun handModelDownloadsAndTheScreenTurnsReady() {
        StandInServer.start("k", folder)
        host(MpModels.HANDS_URL, 1_500_000)
        val a = Robolectric.buildActivity(GestureActivity::class.java).setup().get()
        a.text("Download hand model (~35 MB, once)").performClick()
        idleUntil("the hand model") { a.textStarting("✓ Hand model ready") != null }
        assertEquals(HandModelStatus.READY, MpHands.modelStatus(app))
        // The downloaded file has exactly the hosted length.
        assertEquals(1_500_000, MpModels.handsFile(app).length())
    }

    @Test fun embeddingModelResumesAPartialDownloadAndTheScreenTurnsReady() {
        StandInServer.start("k", folder)
        val name = EmbeddingModelManager.modelFile(app).name
        val size = EmbeddingModelManager.MIN_BYTES + 1000
        host(EmbeddingModelManager.downloadUrl(name), size)
        // A partial file from an earlier try: only the rest is asked for (Range, 206).
        EmbeddingModelManager.modelFile(app).writeBytes(ByteArray(4096))
        app.settings.setSemanticAllowCellular(true)
        val a = Robolectric.buildActivity(SearchMemoriesActivity::class.java).setup().get()
        a.text("Download model (157 MB)").performClick()
        idleUntil("the embedding model", 120_000) { a.textStarting("Model ready") != null }
        // The 4096 bytes already there plus the rest must add up to the hosted size, not 4096
        // bytes more than it.
        assertEquals(size, EmbeddingModelManager.modelFile(app).length())
    }

    @Test fun aNewerVersionIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        StandInServer.start("k", folder)
        // 345,678 bytes of (i x 7) cut to a byte; host() ignores the "x" host, so the file sits at
        // the path the feed's apkUrl names.
        val apk = host("https://x/vista/vista-1.7.0.apk", 0).apply { writeBytes(ByteArray(345_678) { (it * 7).toByte() }) }
        // versionCode 170 must be above the installed code for an update to be offered.
        val feed = JSONObject().put("versionName", "1.7.0").put("versionCode", 170).put("sizeBytes", apk.length())
            .put("sha256", RifeModel.sha256Of(apk)).put("releaseNotes", "Bug fixes")
            .put("apkUrl", "https://updates.garlerex.com/vista/vista-1.7.0.apk")
        host(AppUpdater.FEED_URL, 0).writeText(feed.toString())

        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleUntil("the offer") { s.textStarting("Update available") != null }
        // Worked size: 345,678 / 1,048,576 ≈ 0.33, which formatSize shows as "0.3 MB"; the release
        // notes follow on a new line.
        assertEquals("Update available: v1.7.0 (0.3 MB)\nBug fixes", s.textStarting("Update available")!!.text)
        s.text("Download update").performClick()
        idleUntil("the download") { s.textStarting("Downloaded and SHA-256 verified") != null }
        s.text("Install update").performClick()
        // The installer is started through the application, so it is read from the application's
        // shadow, not the activity's.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The authority is the package name plus ".fileprovider", as promptInstall builds it.
        assertEquals("com.garlerex.glasses.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A file whose SHA-256 differs from the feed's fails and is not kept.
        val r = runBlocking { AppUpdater.download(app, (AppUpdater.check(app) as AppUpdater.CheckResult.Available).update.copy(sha256 = "0".repeat(64))) {} }
        assertTrue(r.isFailure)
        assertTrue(File(app.cacheDir, "updates").listFiles().orEmpty().isEmpty())
    }

    @Test fun theInstalledVersionIsTheOneAboutNamesAndACheckWithNoNetworkSaysWhatFailed() {
        StandInServer.start("k", folder)
        // versionCode 160 is not above the installed code, so the check says up to date, and the
        // other fields are never used for a download.
        host(AppUpdater.FEED_URL, 0).writeText(JSONObject().put("versionName", "1.6.0").put("versionCode", 160).put("sizeBytes", 1)
            .put("sha256", "0".repeat(64)).put("apkUrl", "https://updates.garlerex.com/vista/vista-1.6.0.apk").toString())
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleUntil("the check") { s.textStarting("✓ You're on the latest version.") != null }
        // The about line starts with "VISTA v" and the versionName the package manager reports.
        assertNotNull(s.textStarting("VISTA v${app.packageManager.getPackageInfo(app.packageName, 0).versionName} "))
        StandInServer.stop()
        // With the server stopped, requests go to a host under .invalid, which does not resolve.
        System.setProperty("vista.endpoint", "http://updates.invalid")
        s.text("Check for updates").performClick()
        idleUntil("the failed check") { s.textStarting("Couldn't check for updates: ") != null }
        // check() joins the exception's simple class name and its message with ": ", so an unknown
        // host reads "UnknownHostException: updates.invalid".
        assertTrue(s.textStarting("Couldn't check")!!.text.startsWith("Couldn't check for updates: UnknownHostException: updates.invalid"))
    }
}
