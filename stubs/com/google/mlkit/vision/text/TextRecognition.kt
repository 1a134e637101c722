// Stand-in for ML Kit text recognition (ML Kit can't be had here): real OCR by Debian's tesseract.
// The picture is written to a temporary PPM file and read by `tesseract FILE stdout -l eng`; the
// recognised lines, trimmed and without blank ones, joined by newlines, are Text.text ("" when
// nothing is read). A missing command or one that fails makes the Task fail.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.TimeUnit

class Text internal constructor(val text: String)

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Task.run { Text(ocr(image.bitmap)) }

    fun close() {}

    private fun ocr(bmp: Bitmap): String {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val file = File.createTempFile("mlkit-ocr", ".ppm")
        try {
            file.outputStream().buffered().use { out ->
                out.write("P6\n$w $h\n255\n".toByteArray())
                for (c in px) { out.write(c shr 16 and 255); out.write(c shr 8 and 255); out.write(c and 255) }
            }
            val proc = ProcessBuilder("tesseract", file.path, "stdout", "-l", "eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            val text = proc.inputStream.bufferedReader().readText()
            if (!proc.waitFor(30, TimeUnit.SECONDS)) { proc.destroyForcibly(); error("tesseract timed out") }
            check(proc.exitValue() == 0) { "tesseract failed (${proc.exitValue()})" }
            return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        } finally { file.delete() }
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
