/*
 * Keeps a JSON file that maps each photo path to its ML Kit scene labels and detected object
 * names, and answers text queries against it. ensureIndexed loads the file, asks the store for
 * recent photos and runs detection and labeling on the new ones. It then rewrites the whole file
 * through save, and load and search read it back.
 */
package com.garlerex.glasses.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.MlKitDetector
import com.garlerex.glasses.ai.MlKitLabels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Index of photos with their scene labels and detected objects, searchable by text. */
object FrameIndex {
    private const val INDEX_NAME = "frame_index.json"
    private const val MAX_PHOTOS_PER_SCAN = 60

    private fun indexFile(app: VistaApp) = File(app.mediaDir("index"), INDEX_NAME)

    /**
     * Returns entries newest first. Any parse error, such as a missing path or takenAt, discards
     * the whole index and returns an empty list.
     */
    fun load(app: VistaApp): List<IndexedFrame> {
        val f = indexFile(app)
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                IndexedFrame(
                    photoPath = o.getString("path"),
                    takenAt   = o.getLong("takenAt"),
                    labels    = jsonStrList(o.optJSONArray("labels")),
                    objects   = jsonStrList(o.optJSONArray("objects")),
                )
            }.sortedByDescending { it.takenAt }
        } catch (_: Exception) { emptyList() }
    }

    private fun jsonStrList(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        // optString gives an empty string for a missing or null entry, so the blank filter drops
        // those entries along with blank labels.
        return (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }
    }

    private fun save(app: VistaApp, frames: List<IndexedFrame>) {
        try {
            val arr = JSONArray()
            frames.forEach { f ->
                arr.put(JSONObject().apply {
                    put("path", f.photoPath); put("takenAt", f.takenAt)
                    put("labels", JSONArray(f.labels)); put("objects", JSONArray(f.objects))
                })
            }
            // writeText replaces the file completely, so callers must pass the full list of frames
            // and not only the new ones.
            indexFile(app).writeText(arr.toString())
        } catch (_: Exception) { /* swallow */ }
    }

    /** Index the most recent photos that aren't already in the index, capped per run.
     *  Returns (indexed, to do). */
    suspend fun ensureIndexed(app: VistaApp, onProgress: (Int, Int) -> Unit = { _, _ -> }): Pair<Int, Int> =
        withContext(Dispatchers.IO) {
            // Keyed by path, so photos already indexed are skipped, and new results are merged
            // into the old ones before saving.
            val existing = load(app).associateBy { it.photoPath }.toMutableMap()
            val photos = try { app.store.recentPhotos(MAX_PHOTOS_PER_SCAN) } catch (_: Exception) { emptyList() }
            val todo = photos.filter { it.path !in existing && File(it.path).exists() }
            // Returning early here avoids creating and closing the ML Kit detectors when there is
            // nothing to index.
            if (todo.isEmpty()) return@withContext 0 to 0
            val detector = MlKitDetector()
            val labeler = MlKitLabels()
            var done = 0
            try {
                for (p in todo) {
                    val bmp = BitmapFactory.decodeFile(p.path) ?: continue
                    // Scales to width 640 and keeps the aspect ratio, so 4000x3000 becomes
                    // 640x480. coerceAtLeast(1) keeps the height valid for extremely wide images.
                    val small = if (bmp.width > 640)
                        Bitmap.createScaledBitmap(bmp, 640, (bmp.height * 640f / bmp.width).toInt().coerceAtLeast(1), true)
                    else bmp
                    val dets = detector.detectBitmap(small)
                    labeler.reset()
                    val lbls = labeler.labelBitmap(small)
                    // The scaled copy is recycled only when it is a separate bitmap. The original
                    // is always recycled.
                    if (small !== bmp) small.recycle()
                    bmp.recycle()
                    existing[p.path] = IndexedFrame(
                        photoPath = p.path, takenAt = p.takenAt,
                        labels = lbls.map { it.label },
                        objects = dets.map { it.label }.distinct(),
                    )
                    done++
                    onProgress(done, todo.size)
                }
            } catch (_: Exception) { /* partial — persist what we got */ }
            finally { try { labeler.close() } catch (_: Exception) {}; detector.close() }
            // Runs even after an exception in the loop, so frames finished before the failure are
            // kept.
            save(app, existing.values.toList())
            done to todo.size
        }

    /** All indexed frames whose labels+objects contain every query token. */
    fun search(app: VistaApp, query: String): List<IndexedFrame> {
        // Tokens shorter than two characters are dropped, so "a red car" searches for "red" and
        // "car".
        val tokens = query.lowercase().split(Regex("\\s+")).filter { it.length >= 2 }
        if (tokens.isEmpty()) return emptyList()
        return load(app).filter { f ->
            val hay = (f.labels + f.objects).joinToString(" ").lowercase()
            // This is a substring match on the joined text, so "car" also matches a label like
            // "card".
            tokens.all { hay.contains(it) }
        }
    }
}
