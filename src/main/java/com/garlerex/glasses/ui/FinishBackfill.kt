package com.garlerex.glasses.ui

/** Refresh the model card and report how many captures were indexed. */
internal fun SearchMemoriesActivity.finishBackfill(n: Int) {
    refreshModelCard()
    // A zero count skips the toast; the card refreshes regardless.
    if (n > 0) statusToast("Indexed $n captures.")
}
