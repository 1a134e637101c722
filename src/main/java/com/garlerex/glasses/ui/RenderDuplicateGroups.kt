package com.garlerex.glasses.ui

import com.garlerex.glasses.ai.semantic.MemoryIndex
import com.garlerex.glasses.ai.smart.SmartMemory

/** Show duplicate groups, with index entries looked up by id. */
internal fun SearchMemoriesActivity.renderDuplicateGroups(
    groups: List<SmartMemory.DuplicateGroup>, all: List<MemoryIndex.Entry>) =
    renderDuplicates(groups, all.associateBy { it.id })
