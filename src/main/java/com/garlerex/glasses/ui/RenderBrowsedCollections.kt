package com.garlerex.glasses.ui

import com.garlerex.glasses.ai.smart.SmartMemory

/** Show the browsed collections. */
internal fun SearchMemoriesActivity.renderBrowsedCollections(cols: List<SmartMemory.Collection>) = renderCollections(cols)
