package app

import android.content.ContentUris
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.service.ReelBuilder
import com.garlerex.glasses.service.RifeModel
import com.garlerex.glasses.ui.ReelActivity
import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Today's reel (build, play, share), ReelBuilder skipping a clip whose track comes late, and 2x slow motion.
 * Clips are files in Vista/segments whose tracks Robolectric's MediaExtractor serves; its
 * MediaMuxer writes the raw samples to the output file, and its MediaCodec hands buffers through,
 * so a "video/avc" clip here carries raw I420 frames and the slow-mo output raw NV12 frames.
 */
@RunWith(RobolectricTestRunner::class)
class ReelTest {
    /**
     * Re-read on every access; the cast holds only while the test application is VistaApp.
     */
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp

    /**
     * True when any text on the screen begins with prefix; textStarting returns null when none
     * does.
     */
    private fun ReelActivity.shows(prefix: String) = textStarting(prefix) != null

    /**
     * 16x8 is even in both directions, so each I420 chroma plane is exactly a quarter of the luma
     * plane.
     */
    private fun video(w: Int = 16, h: Int = 8) = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
    private fun audio() = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1)

    /** A clip file in Vista/segments, modified [agoMs] before now, with these tracks. */
    private fun clip(name: String, agoMs: Long, vararg tracks: Pair<MediaFormat, ByteArray>): File {
        // The file's own bytes are zeros; anything the app extracts comes from the tracks
        // registered for its absolute path.
        val f = File(app.mediaDir("segments"), "$name.mp4")
        f.writeBytes(ByteArray(2048))
        // The modification time orders the clips: a larger agoMs is older, so seg_1 (2 s ago)
        // comes before seg_2 (1 s ago) and the reel reads "first clip second clip".
        f.setLastModified(System.currentTimeMillis() - agoMs)
        // Tracks are added in argument order, so their track indexes follow the vararg order.
        tracks.forEach { (fmt, data) -> ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.absolutePath), fmt, data) }
        return f
    }

    @Test fun buildTodaysReelJoinsBothClipsThenPlaysAndShares() {
        clip("seg_1", 2_000, video() to "first clip ".toByteArray())
        clip("seg_2", 1_000, video() to "second clip".toByteArray())
        // Robolectric has no MediaStore: its resolver numbers the inserted rows; each row's bytes land here,
        // and whether they were copied on the main thread.
        var onMain = false
        // Row 1 is expected from the Play handoff and row 2 from Share. onMain is only ever OR-ed,
        // so one write on the main looper keeps it true to the end.
        val rows = (1L..2L).associateWith { object : ByteArrayOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) { onMain = onMain || Looper.myLooper() == Looper.getMainLooper(); super.write(b, off, len) }
        } }
        rows.forEach { (id, out) ->
            shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), out)
        }
        val activity = Robolectric.buildActivity(ReelActivity::class.java).setup().get()
        // The clip scan runs off the main thread, so the test waits for its count before clicking.
        idleUntil("today's clips") { activity.shows("2 clip(s) from today.") }

        activity.click("Build today's reel")
        // Waiting for either outcome lets a failure show up at once instead of running out the
        // wait; the assertion message then lists every text on screen.
        idleUntil("the reel") { activity.shows("Reel saved") || activity.shows("Reel failed") }
        assertTrue(activity.texts().joinToString(" | "), activity.shows("Reel saved: 2 clip(s) joined."))
        // single throws unless exactly one reel_ file exists.
        val reel = app.mediaDir("vlogs").listFiles()!!.single { it.name.startsWith("reel_") }
        // The muxer writes the samples one after another, and the trailing space in the first
        // sample separates the two words.
        assertEquals("first clip second clip", reel.readText())

        // nextStartedActivity hands each started intent out only once, so each call returns the
        // next one.
        fun started(): Intent { var i: Intent? = null; idleUntil("the handoff") { shadowOf(activity).nextStartedActivity?.also { i = it } != null }; return i!! }
        activity.click("▶ Play")
        val play = started()
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/mp4", play.type)
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), play.data)
        // The reel has been copied into the row that Play inserted.
        assertEquals("first clip second clip", rows[1L].toString())
        activity.click("Share")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typeless getParcelableExtra is deprecated from API 33.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("first clip second clip", rows[2L].toString())
        assertFalse("the reel was copied on the main thread", onMain)
    }

    @Test fun aClipBringingATrackAfterTheMuxerStartedIsSkippedAndCounted() {
        val a = clip("a", 3_000, video() to "AAAA".toByteArray())
        val late = clip("late", 2_000, video() to "LLLL".toByteArray(), audio() to "aaaa".toByteArray())
        val c = clip("c", 1_000, video() to "CCCC".toByteArray())
        val out = File(app.mediaDir("vlogs"), "reel.mp4")
        // The late clip's audio track arrives after the muxer has started with the first clip's
        // video only, so it can't be added; a and c are joined and late is counted as skipped.
        val r = ReelBuilder.concat(listOf(a, late, c), out)
        assertEquals(2, r.clipsUsed)
        assertEquals(1, r.clipsSkipped)
        assertEquals("AAAACCCC", out.readText())
    }

    @Test fun slowMotionPutsTheModelsBlendBetweenEachPairOfFrames() {
        val (w, h) = 16 to 8
        // I420 frame size: 128 luma bytes plus two 32-byte chroma planes, 192 in all.
        val frame = w * h * 3 / 2
        // Three grey I420 frames (luma 50, 150, 100): RGB 40, 156, 98 after the decode.
        val lumas = intArrayOf(50, 150, 100)
        // Byte i belongs to frame i / frame. Its offset within that frame decides luma or chroma;
        // for example i = 200 is frame 1 at offset 8, so it is 150. Chroma is 128, which is
        // neutral.
        val i420 = ByteArray(frame * 3) { i -> (if (i % frame < w * h) lumas[i / frame] else 128).toByte() }
        // Input and output buffers are both one frame, and the converter copies unchanged, so
        // decoding and encoding pass bytes through as they are.
        val passThrough = ShadowMediaCodec.CodecConfig(frame, frame) { src, dst -> dst.put(src) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
        clip("seg_slow", 1_000, video(w, h) to i420)
        // Written to the path RifeModel reads from, so the screen finds it on start.
        writeMeanModel(RifeModel.file(app))

        val activity = Robolectric.buildActivity(ReelActivity::class.java).setup().get()
        idleUntil("today's clips") { activity.shows("1 clip(s) from today.") }
        assertTrue(activity.shows("✓ RIFE model ready"))
        activity.click("Slow-mo the latest clip (2x)")
        idleUntil("the slow-mo") { activity.shows("Done") || activity.shows("Slow-mo failed") }
        // 3 → 5 is 2n-1 for n = 3 input frames.
        assertTrue(activity.texts().joinToString(" | "), activity.shows("Slow-mo saved: 3 → 5 frames (16×8, CPU, video-only)."))

        // 2n-1 NV12 frames; the 2nd and 4th are the model's mean of their neighbours.
        val out = app.mediaDir("vlogs").listFiles()!!.single { it.name.startsWith("slowmo_") }.readBytes()
        // 5 frames × 192 bytes = 960.
        assertEquals(5 * frame, out.size)
        // The first w*h bytes of each NV12 frame are its luma plane; distinct().single() also
        // asserts the plane is uniform, and `and 0xFF` reads the bytes as unsigned.
        val outLumas = (0 until 5).map { k -> (0 until w * h).map { out[k * frame + it].toInt() and 0xFF }.distinct().single() }
        // Even positions 0, 2 and 4 hold the original frames in order.
        assertEquals(listOf(50, 150, 100), outLumas.filterIndexed { k, _ -> k % 2 == 0 })
        // The blends of RGB 40|156 and 156|98 round to within one step of lumas 100 and 125.
        assertTrue("$outLumas", abs(outLumas[1] - 100) <= 1 && abs(outLumas[3] - 125) <= 1)
    }

    /**
     * An ONNX model of RIFE's contract (input "input" [1,7,h,w], output "output" [1,3,h,w]) whose
     * one 1x1 Conv gives the mean of the two frames, written field by field and padded through its
     * doc_string to [RifeModel.SIZE_BYTES] so the screen sees the model READY.
     */
    private fun writeMeanModel(file: File) {
        // Serializes one nested protobuf message; the flush is needed because CodedOutputStream
        // buffers internally.
        fun msg(body: CodedOutputStream.() -> Unit): ByteArray {
            val bos = ByteArrayOutputStream()
            CodedOutputStream.newInstance(bos).apply { body(); flush() }
            return bos.toByteArray()
        }
        // An ONNX TypeProto: tensor_type (1) with elem_type (1) and shape (2). Each dim is
        // dim_value (1) for an Int or dim_param (2) for a name.
        fun tensorType(vararg dims: Any) = msg {
            writeByteArray(1, msg {
                writeInt32(1, 1) // FLOAT
                writeByteArray(2, msg { dims.forEach { d -> writeByteArray(1, msg { if (d is Int) writeInt64(1, d.toLong()) else writeString(2, d as String) }) } })
            })
        }
        // 3 output × 7 input × 1 × 1 floats, 4 bytes each (84 bytes), little-endian as ONNX
        // raw_data requires.
        val weights = ByteBuffer.allocate(3 * 7 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Output channel o weighs input channels o and o+3 by 0.5, so it is the mean of the two
        // frames' matching channel; channel 6 gets weight 0.
        for (o in 0 until 3) for (i in 0 until 7) weights.putFloat(if (i == o || i == o + 3) 0.5f else 0f)
        val graph = msg {
            // A NodeProto with inputs (1) "input" and "W", output (2), and op_type (4) Conv; with
            // no attributes, the kernel shape comes from W.
            writeByteArray(1, msg { writeString(1, "input"); writeString(1, "W"); writeString(2, "output"); writeString(4, "Conv") })
            writeString(2, "mean")
            // The initializer TensorProto: dims (1), data_type (2) FLOAT, name (8), raw_data (9).
            writeByteArray(5, msg {
                longArrayOf(3, 7, 1, 1).forEach { writeInt64(1, it) }
                writeInt32(2, 1)
                writeString(8, "W")
                writeByteArray(9, weights.array())
            })
            writeByteArray(11, msg { writeString(1, "input"); writeByteArray(2, tensorType(1, 7, "h", "w")) })
            writeByteArray(12, msg { writeString(1, "output"); writeByteArray(2, tensorType(1, 3, "h", "w")) })
        }
        // ModelProto ir_version (1) 8, graph (7), and opset_import (8) with version 13.
        val model = msg { writeInt64(1, 8); writeByteArray(7, graph); writeByteArray(8, msg { writeInt64(2, 13) }) }
        // Room left after the model, one tag byte for field 6 and a 4-byte length varint. A 4-byte
        // varint holds values from 2^21 up to 2^28, which the next line checks.
        val pad = (RifeModel.SIZE_BYTES - model.size - 1 - 4).toInt()
        assertEquals(4, CodedOutputStream.computeUInt32SizeNoTag(pad))
        file.parentFile!!.mkdirs()
        file.outputStream().buffered().use { os ->
            os.write(model)
            // doc_string (6) appended after the other fields is still valid protobuf; the flush
            // happens before use closes the stream.
            CodedOutputStream.newInstance(os).apply { writeByteArray(6, ByteArray(pad) { ' '.code.toByte() }); flush() }
        }
        assertEquals(RifeModel.SIZE_BYTES, file.length())
    }
}
