package com.garlerex.glasses.features

/** One tool entry in the catalog. */
data class VistaFeature(
    val id: String,
    val category: String,
    val title: String,
    val tagline: String,
    val description: String,
    val engine: String,
    val glyph: String,
    val route: String? = null,
    /** When non-empty, this is a COMPOSITE assembled from these blocks. */
    val interactive: List<Block> = emptyList(),
)
