/*
 * Holds one logged feature entry, whose location and photo path are optional and default to null.
 */
package com.garlerex.glasses.data

data class FeatureLog(
    val id: Long = 0,
    val featureId: String,
    val title: String,
    val detail: String,
    val createdAt: Long,
    val lat: Double? = null,
    val lng: Double? = null,
    val photoPath: String? = null,
)
