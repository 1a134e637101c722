package com.garlerex.glasses.ui

import com.garlerex.glasses.ai.semantic.MemoryIndex

/** "More like this": render memories similar to the given entry. */
internal fun SearchMemoriesActivity.renderMoreLikeThis(e: MemoryIndex.Entry, hits: List<MemoryIndex.Hit>) =
    renderHits("like \"${e.title.take(30)}\"", hits)
