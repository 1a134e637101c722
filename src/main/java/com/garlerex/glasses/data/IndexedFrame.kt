package com.garlerex.glasses.data

/** A glasses frame with its indexed labels and objects. */
data class IndexedFrame(
    val photoPath: String,
    val takenAt: Long,
    val labels: List<String>,
    val objects: List<String>,
)
