package com.garlerex.glasses.data

/** A saved clip. */
data class Moment(
    val id: Long = 0,
    val tripId: Long? = null,
    val clipPath: String,
    val thumbPath: String? = null,
    val reason: String,       // why it was saved
    val label: String,        // short title
    val createdAt: Long,
    val lat: Double? = null,
    val lng: Double? = null,
)
