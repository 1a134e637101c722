package com.garlerex.glasses.service

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer

import java.io.File
import java.nio.ByteBuffer

/**
 * MP4 assembly (MediaMuxer, offline).
 *
 * [concat] joins clips into one reel losslessly: passthrough sample copy, no
 * re-encode. That's only possible when clips share the track layout
 * (mime/resolution); clips whose layout doesn't match the first accepted
 * one's are skipped.
 */
object ReelBuilder {

    data class Result(val outFile: File, val clipsUsed: Int, val clipsSkipped: Int)

    /**
     * A missing key becomes null, so two formats that both lack it compare equal instead of
     * throwing.
     */
    private fun stringOrNull(f: MediaFormat, k: String): String? = try { f.getString(k) } catch (_: Exception) { null }

    /**
     * A missing key becomes -1, for the same reason.
     */
    private fun intOrMinusOne(f: MediaFormat, k: String): Int = try { f.getInteger(k) } catch (_: Exception) { -1 }

    /**
     * Track layout this builder cares about: mime + resolution. Anything more
     * (frame rate, bitrate, CSD) is tolerated as-is.
     */
    private fun formatsCompatible(a: MediaFormat, b: MediaFormat): Boolean =
        stringOrNull(a, MediaFormat.KEY_MIME) == stringOrNull(b, MediaFormat.KEY_MIME) &&
            intOrMinusOne(a, MediaFormat.KEY_WIDTH) == intOrMinusOne(b, MediaFormat.KEY_WIDTH) &&
            intOrMinusOne(a, MediaFormat.KEY_HEIGHT) == intOrMinusOne(b, MediaFormat.KEY_HEIGHT)

    /**
     * Concatenate MP4 clips in order into [outFile], losslessly (stream copy).
     * Clips that can't be opened, have no audio/video track, or whose track
     * layout (mime + resolution) doesn't match the first accepted clip's are
     * skipped. Throws when no clip could be used.
     */
    fun concat(inputs: List<File>, outFile: File): Result {
        require(inputs.isNotEmpty()) { "no clips" }
        outFile.parentFile?.mkdirs()
        // With the old file gone, a run where every clip is skipped leaves no earlier reel at this
        // path.
        if (outFile.exists()) outFile.delete()

        var muxer: MediaMuxer? = null
        var videoMuxTrack = -1
        var audioMuxTrack = -1
        var expectedVideoFormat: MediaFormat? = null
        var expectedAudioFormat: MediaFormat? = null
        var used = 0
        var skipped = 0
        var ptsOffsetUs = 0L
        var lastPtsUs = 0L

        try {
            for (clip in inputs) {
                val ex = MediaExtractor()
                try {
                    ex.setDataSource(clip.absolutePath)
                } catch (_: Exception) { ex.release(); skipped++; continue }
                try {
                    val trackCount = ex.trackCount
                    // extractor track index -> muxer track index (-1 = skip)
                    val map = IntArray(trackCount) { -1 }
                    var accept = true
                    for (t in 0 until trackCount) {
                        val fmt = ex.getTrackFormat(t)
                        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
                        val isVideo = mime.startsWith("video/")
                        val isAudio = mime.startsWith("audio/")
                        if (!isVideo && !isAudio) continue
                        // The muxer is created only once some clip has an audio or video track.
                        if (muxer == null) muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                        val expected = if (isVideo) expectedVideoFormat else expectedAudioFormat
                        // The first clip carrying a track kind fixes both the expected format and
                        // the single muxer track for that kind. Later clips map onto that track.
                        // Once the muxer has started no track can be added, so a kind first seen
                        // then rejects the clip.
                        if (expected == null && used > 0) { accept = false; break }
                        if (expected == null) {
                            if (isVideo) {
                                expectedVideoFormat = fmt
                                videoMuxTrack = muxer.addTrack(fmt)
                                map[t] = videoMuxTrack
                            } else {
                                expectedAudioFormat = fmt
                                audioMuxTrack = muxer.addTrack(fmt)
                                map[t] = audioMuxTrack
                            }
                        } else if (!formatsCompatible(expected, fmt)) {
                            // One mismatched track rejects the whole clip.
                            accept = false
                            break
                        } else {
                            map[t] = if (isVideo) videoMuxTrack else audioMuxTrack
                        }
                    }
                    // A clip with no audio or video track is skipped too.
                    if (!accept || map.all { it == -1 }) { skipped++; continue }
                    // Tracks must all be added before start, so the muxer starts once, on the
                    // first accepted clip.
                    if (used == 0) muxer!!.start()

                    val buf = ByteBuffer.allocate(512 * 1024)
                    val info = MediaCodec.BufferInfo()
                    for (t in 0 until trackCount) {
                        val muxTrack = map[t]
                        if (muxTrack == -1) continue
                        ex.selectTrack(t)
                        ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        while (true) {
                            val size = ex.readSampleData(buf, 0)
                            if (size < 0) break
                            // Shifting every timestamp by the offset plays clips back to back. For
                            // example, a clip ending at 4,960,000 µs gives an offset of 5,000,000
                            // for the next clip.
                            info.set(0, size, ex.getSampleTime() + ptsOffsetUs, ex.getSampleFlags())
                            muxer!!.writeSampleData(muxTrack, buf, info)
                            // This holds the latest timestamp across all tracks of all clips so
                            // far.
                            if (info.presentationTimeUs > lastPtsUs) lastPtsUs = info.presentationTimeUs
                            ex.advance()
                        }
                        ex.unselectTrack(t)
                    }
                    // Next clip starts just after this one's last frame (~40ms @25fps).
                    ptsOffsetUs = lastPtsUs + 40_000
                    used++
                } finally {
                    ex.release()
                }
            }
            if (used == 0) {
                // Every clip was skipped; don't leave a partial output file behind.
                try { outFile.delete() } catch (_: Exception) {}
                throw IllegalStateException("no compatible clips (all ${inputs.size} skipped)")
            }
        } finally {
            // Stop and release failures are swallowed so they don't replace an exception already
            // being thrown.
            try { muxer?.stop() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
        }
        return Result(outFile, used, skipped)
    }
}
