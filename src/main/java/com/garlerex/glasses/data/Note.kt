package com.garlerex.glasses.data

/** A trip journal entry; [kind] defaults to "voice". */
data class Note(
    val id: Long = 0,
    val tripId: Long? = null,
    val text: String,
    val createdAt: Long,
    val lat: Double? = null,
    val lng: Double? = null,
    val kind: String = "voice",
)
