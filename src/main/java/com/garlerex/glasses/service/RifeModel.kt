package com.garlerex.glasses.service

import android.content.Context
import com.garlerex.glasses.endpoint
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * The on-device RIFE frame interpolation model (ONNX export rife_v4.25_v2.onnx).
 * This downloads the MODEL only; the inference runtime is not downloaded here.
 */
object RifeModel {
    const val URL = "https://huggingface.co/example-user/onnx-image-models/resolve/main/rife_v4.25_v2.onnx"
    const val SIZE_BYTES = 22748049L
    const val SHA256 = "65c57a5e4abb17ad67faf35054291ac53affab0506d509d2e66698f6ecd75584"
    private const val FILE_NAME = "rife_v4.25_v2.onnx"

    @Volatile private var downloading = false

    fun file(context: Context): File = File(File(context.filesDir, "mp_models"), FILE_NAME)

    enum class Status { READY, MISSING, DOWNLOADING }

    fun status(context: Context): Status = when {
        downloading -> Status.DOWNLOADING
        // READY only checks that the file exists with the expected length; the SHA-256 is checked
        // only in downloadModel.
        file(context).let { it.exists() && it.length() == SIZE_BYTES } -> Status.READY
        else -> Status.MISSING
    }

    /** Stream-downloads + verifies size + sha256. Returns true on success. */
    fun downloadModel(
        context: Context,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> }
    ): Boolean {
        val dest = file(context)
        // An already-verified file returns before any network access, though hashing still reads
        // the whole file.
        if (dest.exists() && dest.length() == SIZE_BYTES && sha256Of(dest) == SHA256) return true
        // Checked and set under one lock, so a second caller can't start the same download.
        synchronized(this) { if (downloading) return false; downloading = true }
        try {
            dest.parentFile?.mkdirs()
            // Bytes go to a sibling temp file, so dest only ever receives a complete, verified
            // file through the rename.
            val tmp = File(dest.parentFile, "$FILE_NAME.tmp")
            val conn = (java.net.URL(endpoint(URL)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 300_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "VISTA/1.3")
            }
            conn.connect()
            if (conn.responseCode !in 200..299) { conn.disconnect(); return false }
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        out.write(buf, 0, n); done += n
                        // Total is always the expected SIZE_BYTES, not a length reported by the
                        // server.
                        onProgress(done, SIZE_BYTES)
                    }
                }
            }
            // Verify size + sha256 before publishing to dest.
            return if (tmp.length() == SIZE_BYTES && sha256Of(tmp) == SHA256) {
                // renameTo is not guaranteed to replace an existing target, so dest is removed
                // first.
                if (dest.exists()) dest.delete()
                tmp.renameTo(dest).also { if (!it) tmp.delete() }
            } else { tmp.delete(); false }
        } catch (e: Exception) {
            // Failures are reported to the caller only through the return value.
            return false
        } finally {
            // Runs on every exit, including the non-2xx return and exceptions, so later calls are
            // not blocked.
            downloading = false
        }
    }

    /** Lower-case hex SHA-256 of the file's contents. */
    fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) { val n = input.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // A negative byte formats as its unsigned value (-1 becomes "ff"), giving 64 hex
        // characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
