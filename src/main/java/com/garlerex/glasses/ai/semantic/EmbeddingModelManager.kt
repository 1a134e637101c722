package com.garlerex.glasses.ai.semantic

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.endpoint
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Owns the EmbeddingGemma .litertlm file in app storage (under filesDir/semantic) and hands out a
 * [TextEmbedder] once it is downloaded and loaded.
 *
 * The model lives outside the APK and the download is Wi-Fi-gated unless cellular is allowed.
 *
 * Build-variant aware: .litertlm binaries are compile-target–specific, so the file name is resolved
 * from the device's SoC (`Build.SOC_MODEL`) and only that file is downloaded and used.
 */
object EmbeddingModelManager {

    const val REPO_ID = "litert-community/embeddinggemma-2-text-270m-litert-lm"
    const val GENERIC_FILE = "embeddinggemma-2-text-270m.litertlm"

    /**
     * File name for a given SoC target. Unknown SoCs fall back to the generic variant.
     */
    fun modelFileName(socModel: String?): String {
        // A null SoC becomes "" and falls to the generic file. Lowercasing and turning spaces into
        // underscores lets "Tensor G5" match "tensor_g5" as a substring.
        val s = (socModel ?: "").lowercase().replace(' ', '_')
        return when {
            "tensor_g6" in s -> "embeddinggemma-2-text-270m_Google_Tensor_G6.litertlm"
            "tensor_g5" in s -> "embeddinggemma-2-text-270m_Google_Tensor_G5.litertlm"
            "sm8850" in s -> "embeddinggemma-2-text-270m_Qualcomm_SM8850.litertlm"
            "sm8750" in s -> "embeddinggemma-2-text-270m_Qualcomm_SM8750.litertlm"
            "sm8650" in s -> "embeddinggemma-2-text-270m_Qualcomm_SM8650.litertlm"
            "sm8550" in s -> "embeddinggemma-2-text-270m_Qualcomm_SM8550.litertlm"
            "mt6993" in s -> "embeddinggemma-2-text-270m_MediaTek_MT6993.litertlm"
            "mt6991" in s -> "embeddinggemma-2-text-270m_MediaTek_MT6991.litertlm"
            else -> GENERIC_FILE
        }
    }

    fun downloadUrl(fileName: String) =
        endpoint("https://huggingface.co/$REPO_ID/resolve/main/$fileName")

    fun modelDir(app: VistaApp): File =
        File(app.filesDir, "semantic").apply { mkdirs() }

    fun modelFile(app: VistaApp): File = File(modelDir(app), modelFileName(Build.SOC_MODEL))

    fun isDownloaded(app: VistaApp): Boolean {
        val f = modelFile(app)
        // The size floor keeps a partial file from counting as downloaded. A partial file is still
        // kept on disk so it can be resumed.
        return f.isFile && f.length() >= MIN_BYTES
    }

    fun downloadedBytes(app: VistaApp): Long =
        modelFile(app).let { if (it.isFile) it.length() else 0L }

    fun isWifi(app: VistaApp): Boolean = runCatching {
        val cm = app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or any exception while checking, counts as not Wi-Fi.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }.getOrDefault(false)

    sealed interface DownloadResult {
        data class Ready(val file: File) : DownloadResult
        data object WifiRequired : DownloadResult
        data class Failed(val message: String) : DownloadResult
    }

    /**
     * Blocking download of the SoC-matched `.litertlm` (run on a background thread). Resumes a
     * partial file via a Range request. Refuses on cellular unless [allowCellular]. [onProgress]
     * reports (downloadedBytes, totalBytes); totalBytes is -1 if unknown.
     */
    fun download(
        app: VistaApp,
        allowCellular: Boolean,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): DownloadResult {
        val out = modelFile(app)
        // A complete file is returned without any network access. The Wi-Fi check only guards the
        // actual transfer.
        if (out.isFile && out.length() >= MIN_BYTES) return DownloadResult.Ready(out)
        if (!allowCellular && !isWifi(app)) return DownloadResult.WifiRequired

        var conn: HttpURLConnection? = null
        return try {
            val existing = if (out.isFile) out.length() else 0L
            conn = (URL(downloadUrl(out.name)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "VISTA-semantic/1.0")
                // Asks only for the missing tail. For example, a 10485760-byte partial file sends
                // "bytes=10485760-".
                if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
                instanceFollowRedirects = true
            }
            conn.connect()
            val code = conn.responseCode
            // 206 = resumed partial; 200 = fresh (server ignored the Range, so restart the file).
            val resuming = code == HttpURLConnection.HTTP_PARTIAL
            if (code != HttpURLConnection.HTTP_OK && !resuming) {
                return DownloadResult.Failed("server replied HTTP $code")
            }
            val total = when {
                // On 200 the total comes from Content-Length. On 206 it is the number after "/" in
                // Content-Range, so "bytes 1000-4999/5000" gives 5000.
                !resuming -> conn.contentLengthLong.let { if (it > 0) it else -1L }
                else -> conn.getHeaderField("Content-Range")?.substringAfterLast("/")?.toLongOrNull()
                    ?.takeIf { it > 0 } ?: -1L
            }

            conn.inputStream.use { input ->
                RandomAccessFile(out, "rw").use { raf ->
                    if (resuming) raf.seek(existing) else raf.setLength(0)
                    var done = if (resuming) existing else 0L
                    val buf = ByteArray(256 * 1024)
                    var n: Int
                    var lastReport = 0L
                    while (input.read(buf).also { n = it } >= 0) {
                        raf.write(buf, 0, n)
                        done += n
                        // Progress is reported about every 512 KiB. Callback exceptions are
                        // swallowed so they cannot abort the transfer.
                        if (done - lastReport >= 512 * 1024) {
                            lastReport = done
                            runCatching { onProgress(done, total) }
                        }
                    }
                    runCatching { onProgress(done, total) }
                }
            }

            // Only the size floor is checked here, not the reported total.
            if (out.length() >= MIN_BYTES) DownloadResult.Ready(out)
            else DownloadResult.Failed("incomplete download (${out.length()} bytes)")
        } catch (e: Exception) {
            // Some exceptions carry no message, so the class name is used instead.
            DownloadResult.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            // This also runs on the early return for a bad status code.
            runCatching { conn?.disconnect() }
        }
    }

    @Volatile private var cached: TextEmbedder? = null
    private val cacheLock = Any()

    /** A warm embedder if the model is downloaded and loads, else null. Cached for the app lifetime. */
    fun embedder(app: VistaApp): TextEmbedder? {
        if (!isDownloaded(app)) return null
        // Double-checked locking: the volatile read avoids the lock on the warm path, and the
        // second check under the lock stops two threads from loading the model twice.
        cached?.takeIf { it.ready }?.let { return it }
        synchronized(cacheLock) {
            cached?.takeIf { it.ready }?.let { return it }
            val e = LiteRtLmEmbedder(modelFile(app))
            // A failed load is closed and never stored.
            if (e.ready) cached = e else runCatching { e.close() }
            return cached
        }
    }

    fun release() {
        synchronized(cacheLock) {
            runCatching { cached?.close() }
            // The next embedder() call loads a fresh engine.
            cached = null
        }
    }

    // floor so a half-finished download never counts as usable (150 MiB)
    const val MIN_BYTES = 150L * 1024 * 1024
}
