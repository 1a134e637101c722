package scratchh6

import android.graphics.Bitmap
import android.media.MediaFormat
import com.garlerex.glasses.service.ClipEncoder
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class H6ScratchTest {
    @Test fun encoder() {
        val dir = Files.createTempDirectory("enc").toFile()
        val bmp = Bitmap.createBitmap(IntArray(504 * 896) { 0xFF336699.toInt() }, 504, 896, Bitmap.Config.ARGB_8888)
        // default codec
        val e1 = ClipEncoder(); val f1 = File(dir, "a.mp4")
        e1.start(f1, 480, 854, 15)
        println("default write: " + runCatching { e1.writeFrame(bmp, 0) })
        println("default stop: " + runCatching { e1.stop() }.also { if (it.isFailure) e1.abort() } + " exists=" + f1.exists() + " len=" + f1.length())
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000) { i, o -> o.put(i) })
        val e2 = ClipEncoder(); val f2 = File(dir, "b.mp4")
        e2.start(f2, 480, 854, 15)
        for (k in 0 until 5) println("write $k: " + runCatching { e2.writeFrame(bmp, k * 66_000L) })
        println("stop: " + runCatching { e2.stop() } + " len=" + f2.length())
    }
}
