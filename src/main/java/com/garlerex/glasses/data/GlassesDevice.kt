/*
 * Describes one pair of glasses, with a battery percentage that may be unknown.
 */
package com.garlerex.glasses.data

data class GlassesDevice(
    val id: String,
    val name: String,
    val model: String,
    val batteryPct: Int?,
)
