package com.garlerex.glasses.ui

import com.garlerex.glasses.ai.semantic.MemoryIndex

/** Renders the scored results for the query. */
internal fun SearchMemoriesActivity.renderSearchHits(q: String, hits: List<MemoryIndex.Hit>) = renderHits(q, hits)
