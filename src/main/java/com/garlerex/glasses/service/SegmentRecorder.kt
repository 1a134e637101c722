package com.garlerex.glasses.service

import com.garlerex.glasses.data.VideoFrame
import java.io.File
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Continuous always-on recorder: maintains rolling MP4 segments of [segmentSec]
 * seconds each, keeping the last [keepSegments] finished ones.
 * Feed it frames ([offer]) and:
 *  - [snapshotIncident] copies the retained segments so an incident clip keeps
 *    the footage from before the trigger.
 *  - [snapshotMoment] copies the segment currently being written, or the last
 *    finished one.
 * Single consumer coroutine owns the encoder; [snapshot*] guard against the
 * deleter via a lock.
 */
class SegmentRecorder(
    private val scope: CoroutineScope,
    private val dir: File,
    private val segmentSec: Int = 10,
    private val keepSegments: Int = 6,
    private val width: Int = 480,
    private val height: Int = 854,
    private val fps: Int = 15,
) {
    @Volatile private var frames = Channel<VideoFrame>(capacity = 64)
    private val kept = ArrayDeque<File>()
    private val lock = Any()
    private var job: Job? = null
    @Volatile private var currentFile: File? = null

    fun start() {
        if (job != null) return
        // stop() closes the channel, so a restarted recorder takes frames through a new one.
        if (frames.isClosedForSend) frames = Channel(capacity = 64)
        dir.mkdirs()
        job = scope.launch {
            var enc: ClipEncoder? = null
            var segStartUs = 0L
            var frameCount = 0L
            var outFile: File? = null
            try {
                for (f in frames) {
                    // Timestamps arrive in milliseconds. The encoder and the grid below work in
                    // microseconds.
                    val ptsUs = f.timestampMs * 1000L
                    if (enc == null) {
                        val segFile = File(dir, "seg_${f.timestampMs}.mp4")
                        outFile = segFile
                        currentFile = segFile
                        enc = ClipEncoder()
                        try {
                            enc.start(segFile, width, height, fps)
                        } catch (e: Exception) {
                            // Encoder failed to start: drop this frame and retry on the next one.
                            enc = null
                            continue
                        }
                        segStartUs = ptsUs
                        frameCount = 0L
                    }
                    // Only feed frames that fall on the fixed fps grid: a frame
                    // is due once its time delta from the segment start reaches
                    // frameCount/fps. Frames arriving earlier are dropped.
                    val deltaTargetUs = frameCount * 1_000_000L / fps
                    // With fps 15 and frameCount 3 the target is 200_000 µs, so a frame 190 ms
                    // into the segment is dropped and one at 210 ms is written.
                    if (ptsUs - segStartUs >= deltaTargetUs) {
                        try {
                            enc!!.writeFrame(f.bitmap, ptsUs - segStartUs)
                            frameCount++
                        } catch (e: Exception) {
                        }
                    }
                    // The frame that reaches segmentSec has already been written, so it closes
                    // this segment rather than opening the next.
                    if (ptsUs - segStartUs >= segmentSec * 1_000_000L) {
                        finishSegment(enc!!, outFile)
                        enc = null
                        // Next frame starts a fresh segment (and on the next
                        // iteration re-creates the encoder synchronously).
                    }
                }
            } finally {
                // Runs on cancellation or channel close, so a partly written segment is still
                // finalized and offered to the retained list.
                enc?.let { finishSegment(it, outFile) }
            }
        }
    }

    private fun finishSegment(enc: ClipEncoder, file: File?) {
        try {
            enc.stop()
        } catch (e: Exception) {
            enc.abort()
        }
        // Files of 1024 bytes or less are treated as unusable and deleted instead of retained.
        if (file != null && file.exists() && file.length() > 1024) {
            synchronized(lock) {
                kept.addLast(file)
                // Eviction happens under the same lock as the snapshots, so a copy never races
                // with deleting its source.
                while (kept.size > keepSegments) kept.removeFirst().delete()
            }
        } else {
            file?.delete()
        }
        // Only clears the pointer if it still refers to this segment.
        if (currentFile == file) currentFile = null
    }

    /**
     * Never suspends the caller. When the 64-frame buffer is full or the channel is closed, the
     * frame is dropped.
     */
    fun offer(frame: VideoFrame) { frames.trySend(frame) }

    /** Snapshot all retained segments into destDir as incident parts. */
    fun snapshotIncident(destDir: File): List<File> {
        destDir.mkdirs()
        synchronized(lock) {
            // Parts are numbered oldest first, so part00 is the earliest retained footage.
            return kept.mapIndexed { i, f -> File(destDir, "incident_part%02d.mp4".format(i)).also { out -> f.copyTo(out, overwrite = true) } }
        }
    }

    /** Copy the segment currently in progress (falls back to the last finished one). */
    fun snapshotMoment(destDir: File, name: String): File? {
        destDir.mkdirs()
        synchronized(lock) {
            val src = currentFile?.takeIf { it.exists() && it.length() > 1024 } ?: kept.lastOrNull() ?: return null
            val out = File(destDir, "$name.mp4")
            src.copyTo(out, overwrite = true)
            return out
        }
    }

    fun recentSegments(): List<File> = synchronized(lock) { kept.toList() }

    fun stop() {
        job?.cancel()
        job = null
        frames.close()
    }
}
