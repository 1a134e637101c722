package com.garlerex.glasses.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.garlerex.glasses.endpoint
import com.garlerex.glasses.service.RifeModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-app updates from a small JSON feed: check it against the installed version, download the APK
 * into app storage (size and SHA-256 checked), and hand it to the system installer, where the user
 * confirms.
 */
object AppUpdater {
    /** Feed: { versionName, versionCode, sizeBytes, sha256, releaseNotes, apkUrl }. */
    const val FEED_URL = "https://updates.garlerex.com/vista/latest.json"

    data class FlavorUpdate(
        val versionName: String,
        val versionCode: Long,
        val sizeBytes: Long,
        val sha256: String,
        val releaseNotes: String,
        val apkUrl: String,
    )

    sealed interface CheckResult {
        data object UpToDate : CheckResult
        data class Failed(val message: String) : CheckResult
        data class Available(val update: FlavorUpdate) : CheckResult
    }

    /** Available only when the feed's versionCode is above the installed one. */
    suspend fun check(ctx: Context): CheckResult = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(endpoint(FEED_URL)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 15_000
            }
            if (conn.responseCode !in 200..299) return@withContext CheckResult.Failed("server replied HTTP ${conn.responseCode}")
            val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val u = FlavorUpdate(j.getString("versionName"), j.getLong("versionCode"), j.getLong("sizeBytes"),
                j.getString("sha256"), j.optString("releaseNotes"), j.getString("apkUrl"))
            @Suppress("DEPRECATION")
            val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
            if (u.versionCode > installed) CheckResult.Available(u) else CheckResult.UpToDate
        } catch (e: Exception) {
            // The exception's kind says what failed: an unknown host's message is only the host.
            CheckResult.Failed(listOfNotNull(e.javaClass.simpleName, e.message).joinToString(": "))
        }
    }

    /** "12.3 MB" */
    fun formatSize(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))

    /**
     * Streams the APK to cacheDir/updates, reporting progress 0..1 (below 0 while the size is
     * unknown). A file whose size or SHA-256 differs from the feed's is deleted and fails.
     */
    suspend fun download(ctx: Context, update: FlavorUpdate, onProgress: (Float) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                val out = File(File(ctx.cacheDir, "updates").apply { mkdirs() }, "vista-${update.versionName}.apk")
                val conn = (URL(endpoint(update.apkUrl)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000; readTimeout = 60_000; instanceFollowRedirects = true
                }
                check(conn.responseCode in 200..299) { "server replied HTTP ${conn.responseCode}" }
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(256 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            output.write(buf, 0, n); done += n
                            onProgress(if (total > 0) done.toFloat() / total else -1f)
                        }
                    }
                }
                if (out.length() != update.sizeBytes || !RifeModel.sha256Of(out).equals(update.sha256, ignoreCase = true)) {
                    out.delete()
                    error("size or SHA-256 does not match the update feed")
                }
                out
            }
        }

    /** Opens the system installer on [file] through the app's FileProvider; false if it can't be opened. */
    fun promptInstall(activity: Activity, file: File): Boolean = try {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    } catch (e: Exception) {
        false
    }
}
