/*
 * Orders memory hits highest score first by comparing b's score against a's.
 */
package com.garlerex.glasses.ui

import com.garlerex.glasses.ai.semantic.MemoryIndex

/** Sort hits by descending score. */
internal class HitsByScoreDescending : Comparator<MemoryIndex.Hit> {
    override fun compare(a: MemoryIndex.Hit, b: MemoryIndex.Hit) = b.score.compareTo(a.score)
}
