package com.garlerex.glasses.features

/**
 * A composable block of structure. A tool can be a single custom screen or a
 * COMPOSITE assembled from these blocks.
 */
sealed class Block {
    /** Header text plus the label of the primary action. */
    data class Hero(val text: String, val actionLabel: String) : Block()

    /** A lens panel for [lensId], with a hint. */
    data class Lens(val lensId: String, val hint: String) : Block()

    /** Free-form notes / context input. */
    data class Notes(val text: String) : Block()

    /** A logbook section with a title. */
    data class Logbook(val title: String) : Block()
}
