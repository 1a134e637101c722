/*
 * Persists trips, track points, photos, notes, moments and feature logs as JSON arrays, one file
 * per table in a private folder under the app's files directory. Every public method goes through
 * one ReentrantLock, so reads and read-modify-write cycles on this instance never interleave.
 * Writes read the table strictly, set the new row's id to one more than the largest stored id, and
 * replace the file through a temp file and a rename. Reads are lenient: they skip entries that are
 * not objects or fail to parse. All filtering and sorting happens in memory after a full read of
 * the table.
 */
package com.garlerex.glasses.data

import android.content.Context
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed store keeping each table as a JSON array in its own file.
 */
class VistaStore(context: Context) {

    /**
     * Every table file and its temp file live directly in this folder, and clearAll empties it.
     */
    private val dir: File = File(context.filesDir, "vista_store")
    /**
     * Guards each whole read-modify-write cycle. Without it, two concurrent inserts could read the
     * same maximum id, both assign it, and one write would drop the other's row.
     */
    private val lock = ReentrantLock()

    // ---- low-level table helpers ----

    private fun table(name: String): File {
        // The folder is created lazily, so the first call on a fresh install works. The returned
        // file may not exist yet, and readTable treats that as an empty table.
        if (!dir.isDirectory) dir.mkdirs()
        return File(dir, name)
    }

    /**
     * A missing file reads as an empty table. An unreadable or malformed one reads as empty too,
     * unless [strict]: writes read strictly, so they throw instead of replacing the stored rows.
     */
    private fun readTable(file: File, strict: Boolean = false): JSONArray = runCatching {
        if (!file.isFile) JSONArray() else JSONArray(file.readText(Charsets.UTF_8))
    }.getOrElse { if (strict) throw it else JSONArray() }

    /**
     * Writes go to a sibling ".tmp" file and are then renamed over the table, so a reader never
     * sees a half-written array. A failure throws, and the old file then stays as it was.
     */
    private fun writeTable(file: File, array: JSONArray) {
        if (!dir.isDirectory) dir.mkdirs()
        // The temp name is fixed per table, so two writers to one table would share it. The lock
        // keeps that from happening within this instance.
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeText(array.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(file)) throw java.io.IOException("Couldn't replace ${file.name}")
    }

    /**
     * Ids come from the current contents, not from a stored counter. With ids 1, 2 and 5 the
     * result is 6; if row 6 is later deleted, the next insert gets 6 again. An empty table gives
     * 1, and rows without a numeric id count as 0.
     */
    private fun nextId(array: JSONArray): Long {
        var max = 0L
        for (i in 0 until array.length()) {
            // optJSONObject gives null for entries that are not objects, and those are skipped.
            val o = runCatching { array.optJSONObject(i) }.getOrNull() ?: continue
            val id = o.optLong("id", 0L)
            if (id > max) max = id
        }
        return max + 1
    }

    /**
     * Sets the id on the caller's row object itself and returns it. The strict read makes a
     * corrupt file throw here, rather than being overwritten by a one-row array.
     */
    private fun insertRow(fileName: String, row: JSONObject): Long = lock.withLock {
        val f = table(fileName)
        val arr = readTable(f, strict = true)
        val id = nextId(arr)
        row.put("id", id)
        arr.put(row)
        writeTable(f, arr)
        id
    }

    private fun updateRow(fileName: String, id: Long, row: JSONObject) = lock.withLock {
        val f = table(fileName)
        val arr = readTable(f, strict = true)
        var found = false
        for (i in 0 until arr.length()) {
            val o = runCatching { arr.optJSONObject(i) }.getOrNull() ?: continue
            // A row without a numeric id reads as -1, so it can only match a requested id of -1.
            if (o.optLong("id", -1) == id) {
                row.put("id", id)
                // Replaces the row in place, so the order of rows in the file is kept.
                arr.put(i, row)
                found = true
                break
            }
        }
        // An unknown id leaves the file untouched, adds no row and raises no error.
        if (found) writeTable(f, arr)
    }

    /**
     * Rebuilds the array without every row carrying the id, so duplicates all go. Entries that are
     * not objects are dropped as well, and the file is rewritten even when nothing matched.
     */
    private fun deleteRow(fileName: String, id: Long) = lock.withLock {
        val f = table(fileName)
        val arr = readTable(f, strict = true)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = runCatching { arr.optJSONObject(i) }.getOrNull() ?: continue
            if (o.optLong("id", -1) != id) out.put(o)
        }
        writeTable(f, out)
    }

    /**
     * Uses the lenient read, so a corrupt table yields an empty list. Rows that fromJson rejects,
     * by returning null or throwing, are left out.
     */
    private fun <T> allRows(fileName: String, fromJson: (JSONObject) -> T?): List<T> = lock.withLock {
        val arr = readTable(table(fileName))
        val out = ArrayList<T>(arr.length())
        for (i in 0 until arr.length()) {
            val o = runCatching { arr.optJSONObject(i) }.getOrNull() ?: continue
            val item = runCatching { fromJson(o) }.getOrNull()
            if (item != null) out.add(item)
        }
        out
    }

    // ---- JSON helpers (null-safe optional longs / doubles / strings) ----

    // Writes JSONObject.NULL for null values so the key is always present.
    private fun JSONObject.putNullable(key: String, v: Any?) {
        put(key, v ?: JSONObject.NULL)
    }

    /**
     * isNull is true both for a missing key and for JSONObject.NULL, so both give null. A present
     * value that is not a number yields NaN from optDouble.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? =
        if (isNull(key)) null else optDouble(key)

    /**
     * optString turns a non-string value into its text form rather than failing.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key)

    // ==================== Trip ====================

    private fun Trip.toJson(): JSONObject = JSONObject().apply {
        putNullable("id", id)
        put("title", title)
        put("startedAt", startedAt)
        putNullable("endedAt", endedAt)
        put("distanceM", distanceM)
    }

    /**
     * A row missing title or startedAt makes a getter throw, so the row becomes null and is
     * skipped. A missing id reads as 0 and a missing distanceM as 0.0.
     */
    private fun tripFromJson(o: JSONObject): Trip? = runCatching {
        Trip(
            id = o.optLong("id"),
            title = o.getString("title"),
            startedAt = o.getLong("startedAt"),
            endedAt = o.optLongOrNull("endedAt"),
            distanceM = o.optDouble("distanceM", 0.0)
        )
    }.getOrNull()

    fun insertTrip(trip: Trip): Long = insertRow("trips.json", trip.toJson())

    fun updateTrip(trip: Trip) = updateRow("trips.json", trip.id, trip.toJson())

    /**
     * Among trips with no endedAt, the highest id wins. For example, open trips with ids 3 and 7
     * give 7. The result is null when every trip has ended or none parse.
     */
    fun activeTrip(): Trip? = lock.withLock {
        val arr = readTable(table("trips.json"))
        var best: Trip? = null
        for (i in 0 until arr.length()) {
            val o = runCatching { arr.optJSONObject(i) }.getOrNull() ?: continue
            val t = tripFromJson(o) ?: continue
            if (t.endedAt == null && (best == null || t.id > best!!.id)) best = t
        }
        best
    }

    /**
     * Sorting runs after allRows has released the lock, on the returned copy.
     */
    fun allTrips(): List<Trip> =
        allRows("trips.json") { tripFromJson(it) }.sortedByDescending { it.startedAt }

    // ==================== TrackPoint ====================

    private fun TrackPoint.toJson(): JSONObject = JSONObject().apply {
        putNullable("id", id)
        put("tripId", tripId)
        put("lat", lat)
        put("lng", lng)
        putNullable("alt", alt)
        put("at", at)
    }

    /**
     * tripId, lat, lng and at are all required. Only alt may be absent or null.
     */
    private fun tripPointFromJson(o: JSONObject): TrackPoint? = runCatching {
        TrackPoint(
            id = o.optLong("id"),
            tripId = o.getLong("tripId"),
            lat = o.getDouble("lat"),
            lng = o.getDouble("lng"),
            alt = o.optDoubleOrNull("alt"),
            at = o.getLong("at")
        )
    }.getOrNull()

    /**
     * The assigned id is discarded here.
     */
    fun insertTrackPoint(p: TrackPoint) {
        insertRow("track_points.json", p.toJson())
    }

    /**
     * Each call parses the points of every trip before filtering, so its cost grows with the total
     * point count.
     */
    fun trackForTrip(tripId: Long): List<TrackPoint> =
        allRows("track_points.json") { tripPointFromJson(it) }
            .filter { it.tripId == tripId }
            .sortedBy { it.at }

    // ==================== Photo ====================

    private fun Photo.toJson(): JSONObject = JSONObject().apply {
        // tripId may be null, so a photo need not belong to a trip.
        putNullable("id", id)
        putNullable("tripId", tripId)
        put("path", path)
        put("takenAt", takenAt)
        putNullable("lat", lat)
        putNullable("lng", lng)
        put("kind", kind)
    }

    /**
     * kind falls back to "capture" only when the key is absent.
     */
    private fun photoFromJson(o: JSONObject): Photo? = runCatching {
        Photo(
            id = o.optLong("id"),
            tripId = o.optLongOrNull("tripId"),
            path = o.getString("path"),
            takenAt = o.getLong("takenAt"),
            lat = o.optDoubleOrNull("lat"),
            lng = o.optDoubleOrNull("lng"),
            kind = o.optString("kind", "capture")
        )
    }.getOrNull()

    /**
     * Same null rule as optDoubleOrNull. A missing tripId reads as null, not 0.
     */
    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (isNull(key)) null else optLong(key)

    fun insertPhoto(p: Photo): Long = insertRow("photos.json", p.toJson())

    /**
     * A negative limit is raised to 0, which returns an empty list.
     */
    fun recentPhotos(limit: Int): List<Photo> =
        allRows("photos.json") { photoFromJson(it) }
            .sortedByDescending { it.takenAt }
            .take(limit.coerceAtLeast(0))

    /**
     * Photos with a null tripId never match, because tripId here is a plain Long.
     */
    fun photosForTrip(tripId: Long): List<Photo> =
        allRows("photos.json") { photoFromJson(it) }
            .filter { it.tripId == tripId }
            .sortedByDescending { it.takenAt }

    /**
     * Only the row is removed. Nothing in this class deletes the file at its path.
     */
    fun deletePhoto(id: Long) {
        deleteRow("photos.json", id)
    }

    // ==================== Note ====================

    private fun Note.toJson(): JSONObject = JSONObject().apply {
        putNullable("id", id)
        putNullable("tripId", tripId)
        put("text", text)
        put("createdAt", createdAt)
        putNullable("lat", lat)
        putNullable("lng", lng)
        put("kind", kind)
    }

    private fun noteFromJson(o: JSONObject): Note? = runCatching {
        Note(
            id = o.optLong("id"),
            tripId = o.optLongOrNull("tripId"),
            text = o.getString("text"),
            createdAt = o.getLong("createdAt"),
            lat = o.optDoubleOrNull("lat"),
            lng = o.optDoubleOrNull("lng"),
            kind = o.optString("kind", "voice")
        )
    }.getOrNull()

    fun insertNote(n: Note): Long = insertRow("notes.json", n.toJson())

    /**
     * With a null tripId every note is returned. Sorting happens before the filter, and the filter
     * keeps that order.
     */
    fun notes(tripId: Long? = null): List<Note> {
        var all = allRows("notes.json") { noteFromJson(it) }
            .sortedByDescending { it.createdAt }
        if (tripId != null) all = all.filter { it.tripId == tripId }
        return all
    }

    // ==================== Moment ====================

    private fun Moment.toJson(): JSONObject = JSONObject().apply {
        putNullable("id", id)
        putNullable("tripId", tripId)
        put("clipPath", clipPath)
        putNullable("thumbPath", thumbPath)
        put("reason", reason)
        put("label", label)
        put("createdAt", createdAt)
        putNullable("lat", lat)
        putNullable("lng", lng)
    }

    /**
     * clipPath, reason, label and createdAt are required. thumbPath, lat and lng may be null.
     */
    private fun momentFromJson(o: JSONObject): Moment? = runCatching {
        Moment(
            id = o.optLong("id"),
            tripId = o.optLongOrNull("tripId"),
            clipPath = o.getString("clipPath"),
            thumbPath = o.optStringOrNull("thumbPath"),
            reason = o.getString("reason"),
            label = o.getString("label"),
            createdAt = o.getLong("createdAt"),
            lat = o.optDoubleOrNull("lat"),
            lng = o.optDoubleOrNull("lng")
        )
    }.getOrNull()

    fun insertMoment(m: Moment): Long = insertRow("moments.json", m.toJson())

    fun moments(): List<Moment> =
        allRows("moments.json") { momentFromJson(it) }.sortedByDescending { it.createdAt }

    // ==================== FeatureLog ====================

    private fun FeatureLog.toJson(): JSONObject = JSONObject().apply {
        putNullable("id", id)
        put("featureId", featureId)
        put("title", title)
        put("detail", detail)
        put("createdAt", createdAt)
        putNullable("lat", lat)
        putNullable("lng", lng)
        putNullable("photoPath", photoPath)
    }

    /**
     * featureId, title, detail and createdAt are required, so a row lacking any of them is
     * skipped.
     */
    private fun featureLogFromJson(o: JSONObject): FeatureLog? = runCatching {
        FeatureLog(
            id = o.optLong("id"),
            featureId = o.getString("featureId"),
            title = o.getString("title"),
            detail = o.getString("detail"),
            createdAt = o.getLong("createdAt"),
            lat = o.optDoubleOrNull("lat"),
            lng = o.optDoubleOrNull("lng"),
            photoPath = o.optStringOrNull("photoPath")
        )
    }.getOrNull()

    fun insertLog(l: FeatureLog): Long = insertRow("feature_logs.json", l.toJson())

    fun allLogs(): List<FeatureLog> =
        allRows("feature_logs.json") { featureLogFromJson(it) }.sortedByDescending { it.createdAt }

    /**
     * Matches featureId exactly, with case counting.
     */
    fun logsForFeature(featureId: String): List<FeatureLog> =
        allRows("feature_logs.json") { featureLogFromJson(it) }
            .filter { it.featureId == featureId }
            .sortedByDescending { it.createdAt }

    /**
     * Deletes every file in the folder, leftover temp files included, and ignores any failure. The
     * folder itself stays. Later reads see empty tables, and ids start again at 1. The trailing
     * Unit makes Unit the value rather than the Result.
     */
    fun clearAll() = lock.withLock {
        runCatching { dir.listFiles()?.forEach { runCatching { it.delete() } } }
        Unit
    }
}
