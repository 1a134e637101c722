package com.garlerex.glasses.ui

import android.widget.TextView

/** Show "Indexed done of total…". */
internal fun showBackfillProgress(st: TextView, done: Int, total: Int) {
    // Values are shown as given, e.g. "Indexed 3 of 10…".
    st.text = "Indexed $done of $total…"
}
