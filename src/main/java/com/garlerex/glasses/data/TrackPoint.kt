/*
 * Location sample of a trip, keyed to it by tripId.
 */
package com.garlerex.glasses.data

data class TrackPoint(
    val id: Long = 0,
    val tripId: Long,
    val lat: Double,
    val lng: Double,
    val alt: Double?,
    val at: Long,
)
