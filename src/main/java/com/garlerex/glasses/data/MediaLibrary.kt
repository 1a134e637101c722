package com.garlerex.glasses.data

import android.graphics.Bitmap
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.semantic.MemoryIndex
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Saves images into app storage and records photo metadata in the store.
 */
object MediaLibrary {

    /**
     * Persist raw JPEG bytes as a Photo record.
     * @param kind photo kind, also used as the file name prefix
     * @param tripId optional trip to attach this photo to
     * @param lat/lng optional location
     */
    suspend fun savePhoto(
        app: VistaApp,
        jpeg: ByteArray,
        kind: String,
        tripId: Long? = null,
        lat: Double? = null,
        lng: Double? = null,
    ): Photo {
        // The same timestamp is used for both the file name and takenAt.
        val ts = System.currentTimeMillis()
        val dir = app.mediaDir("photos")
        val file = File(dir, "${kind}_$ts.jpg").also { it.writeBytes(jpeg) }

        val photo = Photo(
            tripId = tripId,
            path = file.absolutePath,
            takenAt = ts,
            lat = lat,
            lng = lng,
            kind = kind,
        )
        val id = app.store.insertPhoto(photo)
        // The id comes from the store. Copying it in means the returned Photo and the index entry
        // both carry it.
        val saved = photo.copy(id = id)

        // Index every photo into the Memory Index in the background.
        runCatching {
            // Indexing runs on appScope, so it does not delay the return and outlives the caller.
            // runCatching only covers launching the job, not failures inside it.
            app.appScope.launch(Dispatchers.IO) {
                MemoryIndex.indexOne(app, MemoryIndex.entryForPhoto(saved))
            }
        }
        return saved
    }

    /** Save a Bitmap, compressed to JPEG. Returns the file. */
    fun saveBitmapJpeg(
        app: VistaApp,
        bitmap: Bitmap,
        dirName: String,
        name: String,
        quality: Int = 85,
    ): File {
        val dir = app.mediaDir(dirName)
        val file = File(dir, name)
        // use() closes the stream even if compress throws.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        return file
    }

    /** Scale a bitmap to maxWidth wide, keeping its aspect ratio. */
    fun thumbnail(bitmap: Bitmap, maxWidth: Int = 320): Bitmap {
        // The width is always maxWidth, so narrower images are upscaled. For 1280x720: 720 * 320 /
        // 1280 = 180. The minimum of 1 keeps very wide images from getting a zero height.
        val h = (bitmap.height * maxWidth / bitmap.width.toFloat()).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, maxWidth, h, true)
    }
}
