package com.garlerex.glasses.ai.semantic

import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.data.FrameIndex
import com.garlerex.glasses.data.Moment
import com.garlerex.glasses.data.Photo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Embedding index over the user's memories — moments, photos, notes, logs —
 * persisted to a single JSON file.
 *
 * Storage is a JSON array of {id, kind, title, text, imagePath, takenAt, vec(base64 floats)}.
 */
object MemoryIndex {

    private const val INDEX_NAME = "semantic_index.json"
    private val dateFmt = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)

    /** A stored item's text + vector. */
    data class Entry(
        val id: String,          // "moment:<id>" | "photo:<id>" | "note:<id>" | "log:<id>"
        val kind: String,        // "moment" | "photo" | "note" | "log"
        val title: String,
        val text: String,        // searchable description fed to the embedder
        val imagePath: String?,  // path of a thumbnail/photo, if any
        val takenAt: Long,
        val vector: FloatArray
    )

    data class Hit(val entry: Entry, val score: Float)

    // ---- Text representations ------------------------------------------------
    //
    // The embedder is a text model, so every memory is reduced to a sentence
    // before it can be embedded.

    /** (title, searchable text) for a moment. */
    fun describeMoment(label: String, reason: String, date: String): Pair<String, String> {
        val title = label.trim().ifEmpty { "Moment" }
        // Example: label "", reason "face_detected" gives title "Moment" and text "Moment caught
        // (face detected): Moment. Captured <date>."
        val why = reason.trim().replace('_', ' ').ifEmpty { "auto-capture" }
        return title to "Moment caught ($why): $title. Captured $date."
    }

    /** (title, searchable text) for a photo. `mlkitLabels`/`mlkitObjects` are
     * the classifier output captured alongside the photo (may be empty). */
    fun describePhoto(
        kind: String,
        mlkitLabels: List<String>,
        mlkitObjects: List<String>,
        date: String
    ): Pair<String, String> {
        // Example: labels [dog, park] and objects [dog] give "Shows: dog, park. Photo (capture)
        // taken <date>." when kind is blank.
        val vision = (mlkitLabels + mlkitObjects)
            .distinct()
            .filter { it.isNotBlank() }
        val body = if (vision.isNotEmpty()) "Shows: ${vision.joinToString(", ")}. " else ""
        // The title is always "photo"; only the text varies.
        return "photo" to body + "Photo (${kind.trim().ifEmpty { "capture" }}) taken $date."
    }

    /** (title, searchable text) for a note — the searchable text is the trimmed note. */
    fun describeNote(text: String): Pair<String, String> = "note" to text.trim()

    /** (title, searchable text) for a log. */
    fun describeLog(featureTitle: String, detail: String): Pair<String, String> {
        val t = featureTitle.trim().ifEmpty { "Log entry" }
        // A blank detail falls back to the title, so the text is never empty unless both are
        // blank.
        return t to detail.trim().ifEmpty { t }
    }

    // ---- Persistence ---------------------------------------------------------

    private fun indexFile(app: VistaApp): File =
        File(app.filesDir, "vista_store/$INDEX_NAME")

    /** All current entries by id. */
    fun load(app: VistaApp): MutableMap<String, Entry> {
        val out = mutableMapOf<String, Entry>()
        val f = indexFile(app)
        if (!f.isFile) return out
        try {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val vec = try {
                    val bytes = android.util.Base64.decode(o.getString("vec"), android.util.Base64.DEFAULT)
                    // Four little-endian bytes per float, matching save; a trailing 1–3 bytes are
                    // dropped, so a 10-byte payload yields 2 floats.
                    FloatArray(bytes.size / 4) { idx ->
                        ByteBuffer.wrap(bytes, idx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).float
                    }
                } catch (e: Throwable) {
                    // An entry whose vector cannot be decoded is skipped, not stored with an empty
                    // vector, so collectPending treats it as new again.
                    continue
                }
                // A missing "id" throws to the outer catch, which stops the loop; entries read
                // before it are still returned.
                val e = Entry(
                    id = o.getString("id"),
                    kind = o.optString("kind", "?"),
                    title = o.optString("title", ""),
                    text = o.optString("text", ""),
                    imagePath = o.optString("imagePath").takeIf { it.isNotEmpty() },
                    takenAt = o.optLong("takenAt", 0L),
                    vector = vec
                )
                // With duplicate ids, the later array element wins.
                out[e.id] = e
            }
        } catch (e: Throwable) { /* unreadable index — keep what was read */ }
        return out
    }

    fun save(app: VistaApp, entries: Map<String, Entry>) {
        try {
            val arr = JSONArray()
            entries.values.forEach { e ->
                val buf = ByteBuffer.allocate(e.vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                e.vector.forEach { buf.putFloat(it) }
                arr.put(JSONObject()
                    .put("id", e.id).put("kind", e.kind)
                    .put("title", e.title).put("text", e.text)
                    .put("imagePath", e.imagePath ?: "")
                    .put("takenAt", e.takenAt)
                    .put("vec", android.util.Base64.encodeToString(buf.array(), android.util.Base64.NO_WRAP))
                )
            }
            val f = indexFile(app)
            f.parentFile?.mkdirs()
            // Writing to a temp file and renaming means an interrupted write leaves the previous
            // index in place; the rename result is not checked.
            val tmp = File(f.parent, "$INDEX_NAME.tmp")
            tmp.writeText(arr.toString(), Charsets.UTF_8)
            tmp.renameTo(f)
        } catch (e: Throwable) { /* best-effort */ }
    }

    private fun fmtDate(at: Long): String {
        // A formatting failure yields "", leaving "Captured ." or "taken ." in the text.
        return try { dateFmt.format(Date(at)) } catch (e: Throwable) { "" }
    }

    // ---- Indexing ------------------------------------------------------------

    /**
     * Snapshot every memory that is NOT yet in [existing] (by id) and describe it
     * as an [Entry] with an empty vector (embedding happens in [ensureIndexed]).
     * Photo labels are recovered from [FrameIndex] when present. Never throws.
     */
    fun collectPending(app: VistaApp, existing: Map<String, Entry>): List<Entry> {
        val out = mutableListOf<Entry>()
        // Keyed by photo path, so photo labels only attach when the path matches exactly; if
        // loading fails, photos are described without labels.
        val photoLabels = try {
            FrameIndex.load(app).associate { it.photoPath to (it.labels to it.objects) }
        } catch (e: Throwable) { emptyMap() }

        // Each source has its own try so a failure in one still lets the others be collected.
        try {
            app.store.moments().forEach { m ->
                val id = "moment:${m.id}"
                if (id !in existing) {
                    val (title, text) = describeMoment(m.label, m.reason, fmtDate(m.createdAt))
                    out += Entry(id, "moment", title, text, m.thumbPath, m.createdAt, FloatArray(0))
                }
            }
        } catch (e: Throwable) {}

        try {
            // Only the 500 most recent photos are considered for indexing.
            app.store.recentPhotos(500).forEach { p ->
                val id = "photo:${p.id}"
                if (id !in existing) {
                    val (labels, objects) = photoLabels[p.path] ?: emptyList<String>() to emptyList()
                    val (title, text) = describePhoto(p.kind, labels, objects, fmtDate(p.takenAt))
                    out += Entry(id, "photo", title, text, p.path, p.takenAt, FloatArray(0))
                }
            }
        } catch (e: Throwable) {}

        try {
            app.store.notes().forEach { n ->
                val id = "note:${n.id}"
                if (id !in existing && n.text.isNotBlank()) {
                    val (title, text) = describeNote(n.text)
                    out += Entry(id, "note", title, text, null, n.createdAt, FloatArray(0))
                }
            }
        } catch (e: Throwable) {}

        try {
            app.store.allLogs().forEach { l ->
                val id = "log:${l.id}"
                if (id !in existing && l.detail.isNotBlank()) {
                    val (title, text) = describeLog(l.title, l.detail)
                    out += Entry(id, "log", title, text, l.photoPath, l.createdAt, FloatArray(0))
                }
            }
        } catch (e: Throwable) {}

        return out
    }

    /** Embed and persist everything not yet indexed (documents), in batches
     * of 16. */
    fun ensureIndexed(
        app: VistaApp,
        embedder: TextEmbedder,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ): Int {
        val existing = load(app)
        val pending = collectPending(app, existing)
        if (pending.isEmpty()) return 0
        var done = 0
        pending.chunked(16).forEach { batch ->
            val vecs = try {
                embedder.embedDocuments(batch.map { it.title to it.text })
            } catch (e: Throwable) { List(batch.size) { null } }
            batch.forEachIndexed { i, e ->
                val v = vecs.getOrNull(i)
                // Null or empty vectors are not stored, so search never sees an unembedded entry
                // from this path.
                if (v != null && v.isNotEmpty()) existing[e.id] = e.copy(vector = v)
            }
            // Counts attempted entries, including ones that failed to embed, so the return value
            // can exceed what was actually stored.
            done += batch.size
            try { onProgress(done, pending.size) } catch (e: Throwable) {}
        }
        // Saved once after all batches; if the process dies mid-run, none of this run's vectors
        // are kept.
        save(app, existing)
        return done
    }

    /** Embed and persist a single entry. */
    fun indexOne(app: VistaApp, entry: Entry): Boolean {
        val embedder = EmbeddingModelManager.embedder(app) ?: return false
        return try {
            val v = embedder.embedDocument(entry.title, entry.text) ?: return false
            val existing = load(app)
            // Replaces any stored entry with the same id.
            existing[entry.id] = entry.copy(vector = v)
            save(app, existing)
            true
        } catch (e: Throwable) { false }
    }

    // ---- Query ---------------------------------------------------------------

    /**
     * Top-[topK] stored entries by similarity to [query]. Returns empty when the
     * query is blank, the embedder yields no query vector, or the index is empty.
     */
    fun search(app: VistaApp, embedder: TextEmbedder, query: String, topK: Int = 20): List<Hit> {
        if (query.isBlank()) return emptyList()
        val q = embedder.embedQuery(query) ?: return emptyList()
        val entries = load(app).values.toList()
        if (entries.isEmpty()) return emptyList()
        // Hits can be fewer than topK, because ranked ids whose entries have empty vectors are
        // discarded.
        return SemanticText.rank(q, entries.map { it.id to it.vector }, topK).mapNotNull { s ->
            entries.firstOrNull { it.id == s.id }?.let { e -> if (e.vector.isNotEmpty()) Hit(e, s.score) else null }
        }
    }

    // ---- Entry factories and hygiene -----------------------------------------

    /** Unembedded entry for a photo. */
    fun entryForPhoto(p: Photo, labels: List<String> = emptyList(), objects: List<String> = emptyList()): Entry {
        val (title, text) = describePhoto(p.kind, labels, objects, fmtDate(p.takenAt))
        return Entry("photo:${p.id}", "photo", title, text, p.path, p.takenAt, FloatArray(0))
    }

    fun entryForMoment(m: Moment): Entry {
        val (title, text) = describeMoment(m.label, m.reason, fmtDate(m.createdAt))
        return Entry("moment:${m.id}", "moment", title, text, m.thumbPath, m.createdAt, FloatArray(0))
    }

    /** Drop entries whose underlying memory no longer exists. */
    fun prune(app: VistaApp) {
        // Any store failure aborts the whole prune, so a partial id set never deletes live
        // entries.
        try {
            val existing = load(app)
            if (existing.isEmpty()) return
            val momentIds = app.store.moments().mapTo(HashSet()) { "moment:${it.id}" }
            // Uses 2000 recent photos, so indexed photos outside that window are dropped here.
            val photoIds = app.store.recentPhotos(2000).mapTo(HashSet()) { "photo:${it.id}" }
            val noteIds = app.store.notes().mapTo(HashSet()) { "note:${it.id}" }
            val logIds = app.store.allLogs().mapTo(HashSet()) { "log:${it.id}" }
            val live = HashSet<String>().apply { addAll(momentIds); addAll(photoIds); addAll(noteIds); addAll(logIds) }
            val pruned = existing.filterKeys { it in live }
            // Rewrites the file only when something was actually removed.
            if (pruned.size != existing.size) save(app, pruned)
        } catch (e: Throwable) { /* best-effort */ }
    }
}
