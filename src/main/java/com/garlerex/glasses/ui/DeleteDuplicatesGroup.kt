/*
 * Deletes the stored photo and image file of each older member of a duplicate group, prunes the
 * memory index, then reports the count on the main thread.
 */
package com.garlerex.glasses.ui

import com.garlerex.glasses.ai.semantic.MemoryIndex
import com.garlerex.glasses.ai.smart.SmartMemory

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes all but the newest member of a near-duplicate group, then refreshes the view. */
internal suspend fun SearchMemoriesActivity.deleteDuplicatesGroup(
    group: SmartMemory.DuplicateGroup, byId: Map<String, MemoryIndex.Entry>) {
    var removed = 0
    // Sorting newest first and dropping one keeps the latest takenAt; failures are swallowed per
    // item.
    group.items.sortedByDescending { it.takenAt }.drop(1).forEach { e ->
        try {
            // Ids without a numeric "photo:" suffix are skipped and not counted.
            val pid = e.id.removePrefix("photo:").toLongOrNull() ?: return@forEach
            app.store.deletePhoto(pid)
            byId[e.id]?.imagePath?.let { File(it).delete() }
            removed++
        } catch (_: Exception) { }
    }
    try { MemoryIndex.prune(app) } catch (_: Exception) { }
    withContext(Dispatchers.Main) { statusToast("Deleted $removed duplicate(s)."); findDuplicates(); refreshModelCard() }
}
