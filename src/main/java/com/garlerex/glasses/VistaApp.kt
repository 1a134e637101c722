/*
 * Builds the app-wide services once per process and records how startup went. attachBaseContext
 * installs a process-wide crash handler first; onCreate then fills the lateinit service fields in
 * a fixed order, each through initStep, which writes INIT lines to a startup log and collects
 * failures in startupErrors. The crash report includes those step names, so a later crash shows
 * which steps had already failed. Other code reads the fields directly, and a field whose step
 * failed stays uninitialized and throws UninitializedPropertyAccessException on access.
 */
package com.garlerex.glasses

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import com.garlerex.glasses.ai.ChainedDetector
import com.garlerex.glasses.ai.FrameDetector
import com.garlerex.glasses.ai.TtsSpeaker
import com.garlerex.glasses.ai.VisionAiRouter
import com.garlerex.glasses.data.GlassesProvider
import com.garlerex.glasses.data.ProviderBinding
import com.garlerex.glasses.data.SettingsStore
import com.garlerex.glasses.data.VideoFrame
import com.garlerex.glasses.data.VistaStore
import com.garlerex.glasses.service.SafetyManager
import com.garlerex.glasses.ui.CrashReportActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class VistaApp : Application(), CameraXConfig.Provider {
    /**
     * CameraX asks the Application for this config when it first initializes; it selects the
     * Camera2 backend with its defaults.
     */
    override fun getCameraXConfig(): CameraXConfig =
        CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).build()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope,
     * and nothing here cancels the scope, so it lasts as long as the process.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var provider: GlassesProvider
    lateinit var store: VistaStore
    lateinit var settings: SettingsStore
    lateinit var tts: TtsSpeaker
    lateinit var visionAi: VisionAiRouter
    lateinit var detector: FrameDetector
    lateinit var safety: SafetyManager
    /**
     * Volatile so a frame written on one thread is visible to readers on other threads without
     * locking.
     */
    @Volatile var latestFrame: VideoFrame? = null

    /** Startup steps that failed, with the error each one threw. */
    val startupErrors = mutableListOf<Pair<String, Throwable>>()

    // The crash handler is installed at attach time (before onCreate), so crashes
    // that happen before onCreate are recorded too. It writes a readable report,
    // then launches the crash screen.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        installCrashHandler(base)
    }

    // Every init step runs under its own try/catch so one broken step cannot abort
    // the whole startup. Failed steps are recorded in startupErrors; everything that
    // doesn't depend on a broken step keeps working.
    override fun onCreate() {
        super.onCreate()
        try {
            resetStartupLog()
            initStep("provider") { provider = ProviderBinding.create(this) }
            initStep("store") { store = VistaStore(this) }
            initStep("settings") { settings = SettingsStore(this) }
            initStep("tts") { tts = TtsSpeaker(this) }
            // VisionAiRouter is built from settings, so the settings step must run first; if
            // settings failed, this step throws on the uninitialized field and is recorded as
            // failed too.
            initStep("visionAi") { visionAi = VisionAiRouter(settings, this) }
            initStep("detector") { detector = ChainedDetector(context = this) }
            initStep("safety") { safety = SafetyManager(this) }
            // For example, if store and tts fail, this logs "STARTUP-DEGRADED 2 step(s) failed:
            // [store, tts]".
            if (startupErrors.isNotEmpty()) startupLog("STARTUP-DEGRADED ${startupErrors.size} step(s) failed: ${startupErrors.map { it.first }}")
            else startupLog("STARTUP-OK all 7 steps")
        } catch (t: Throwable) {
            // The log write is wrapped so a failure while logging cannot throw out of this catch
            // block.
            runCatching { startupLog("STARTUP-FATAL: ${t.javaClass.name}: ${t.message}") }
            startupErrors += "init" to t
        }
    }

    /**
     * Returns filesDir/Vista/<kind>, creating missing directories; mkdirs' result is ignored, so
     * an existing directory is fine.
     */
    fun mediaDir(kind: String): File = File(filesDir, "Vista/$kind").apply { mkdirs() }

    // Startup step log. getExternalFilesDir(null) is visible outside the app
    // (ADB / USB file manager), unlike filesDir, so this log can be read even after
    // a crash before any Activity launches. Also mirrored to filesDir as a fallback.
    private fun resetStartupLog() {
        // writeText truncates, so each process start begins a fresh log that startupLog then
        // appends to.
        val line = "startup ${System.currentTimeMillis()}\n"
        runCatching { File(filesDir, "vista-startup.log").writeText(line) }
        runCatching { getExternalFilesDir(null)?.let { File(it, "vista-startup.log").writeText(line) } }
    }
    private fun startupLog(msg: String) {
        val line = "${System.currentTimeMillis()} $msg\n"
        runCatching { File(filesDir, "vista-startup.log").appendText(line) }
        runCatching { getExternalFilesDir(null)?.let { File(it, "vista-startup.log").appendText(line) } }
    }

    private inline fun initStep(name: String, block: () -> Unit) {
        // INIT-OK is written only if block returns normally, so a failed step leaves INIT-START
        // followed by INIT-FAIL with the exception class and message.
        runCatching { startupLog("INIT-START $name"); block(); startupLog("INIT-OK $name") }.onFailure { t ->
            startupLog("INIT-FAIL $name: ${t.javaClass.name}: ${t.message}")
            startupErrors += name to t
        }
    }

    private fun installCrashHandler(appContext: Context) {
        // This replaces the default handler for every thread; the previous handler is not kept or
        // called, so the process always ends through killProcess below.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            try {
                val logPath = writeCrashLog(appContext, throwable)
                val i = Intent(appContext, CrashReportActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("crash_class", throwable.javaClass.name)
                    .putExtra("crash_message", throwable.message ?: "(no message)")
                    .putExtra("crash_trace", Log.getStackTraceString(throwable).take(12_000))
                    .putExtra("crash_logpath", logPath)
                appContext.startActivity(i)
                // The 1.5 second pause gives startActivity time to hand off to the system before
                // this process is killed.
                Thread.sleep(1500)
            } catch (e: Throwable) { /* never throw inside the crash handler */ }
            // Runs whether or not writing the report and launching the screen succeeded.
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private fun writeCrashLog(context: Context, t: Throwable): String =
        try {
            // This timestamp format contains no colons or spaces, so it can be used directly in
            // the file name.
            val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            // If the package lookup fails, both the version name and code are reported as "?".
            val v = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }
                .map { (it.versionName ?: "?") to it.versionCode.toString() }
                .getOrElse { "?" to "?" }
            val report = buildString {
                appendLine("VISTA v1.5.0 crash report")
                appendLine("time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
                appendLine("app=${v.first} (${v.second}) pkg=${context.packageName}")
                appendLine("device=${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}) sdk=${Build.VERSION.SDK_INT} release=${Build.VERSION.RELEASE}")
                appendLine("startupErrors=${startupErrors.map { it.first }}")
                appendLine()
                appendLine(Log.getStackTraceString(t))
            }
            // Prefers the external files directory and falls back to filesDir when it is null; the
            // second write to filesDir then targets the same file. Any exception yields "(log
            // failed)" as the path.
            val f = File(context.getExternalFilesDir(null) ?: context.filesDir, "vista-crash-$ts.txt")
            f.writeText(report)
            runCatching { File(context.filesDir, "vista-crash-$ts.txt").writeText(report) }
            f.absolutePath
        } catch (e: Throwable) { "(log failed)" }
}
