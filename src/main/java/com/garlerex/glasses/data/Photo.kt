package com.garlerex.glasses.data

/** A located photo; [kind] defaults to "capture". */
data class Photo(
    val id: Long = 0,
    val tripId: Long? = null,
    val path: String,
    val takenAt: Long,
    val lat: Double? = null,
    val lng: Double? = null,
    val kind: String = "capture",
)
