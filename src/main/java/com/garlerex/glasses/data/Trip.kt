package com.garlerex.glasses.data

/** A recorded trip with its travelled distance in metres. */
data class Trip(
    val id: Long = 0,
    val title: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val distanceM: Double = 0.0,
)
