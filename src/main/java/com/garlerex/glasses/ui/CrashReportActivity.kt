/*
 * Reads four string extras from the launching intent and puts placeholder text in place of any
 * that is missing. It then builds a vertical layout in code: a heading, the error class in red,
 * the message, a copy button, the log path and a selectable monospace stack trace. onCreate wraps
 * the whole build in a catch, so any failure while drawing closes the screen instead of throwing
 * again.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Crash report screen that shows the error class, message, log path and stack trace.
 * Built from plain widgets only.
 */
class CrashReportActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            buildUi()
        } catch (t: Throwable) {
            // If even this screen cannot draw, there is nothing more we can do from inside the app.
            finish()
        }
    }

    private fun buildUi() {
        // Each missing extra gets its own placeholder, so the screen still draws when it is
        // launched with no extras at all.
        val exClass = intent.getStringExtra(EXTRA_CLASS) ?: "Unknown error"
        val exMsg = intent.getStringExtra(EXTRA_MESSAGE) ?: "(no message)"
        val trace = intent.getStringExtra(EXTRA_TRACE) ?: "(no stack trace)"
        val logPath = intent.getStringExtra(EXTRA_LOGPATH) ?: "(log not written)"

        val dp = resources.displayMetrics.density
        // Converts dp to pixels by multiplying by the screen density and truncating; at density
        // 2.75, px(16) gives 44.
        fun px(v: Int) = (v * dp).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(16), px(16), px(16))
        }

        fun label(text: String, size: Float, bold: Boolean = false): TextView = TextView(this).apply {
            this.text = text
            textSize = size
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

        root.addView(label("VISTA hit a problem", 22f, bold = true))
        root.addView(label("The app couldn't start. Please screenshot this screen and send it over — it shows exactly what went wrong.", 14f))
        root.addView(label(exClass, 16f, bold = true).apply { setTextColor(0xFFB00020.toInt()) })
        root.addView(label(exMsg, 14f))

        val copyBtn = Button(this).apply {
            text = "Copy error"
            setOnClickListener {
                try {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip joins class and message with ": " and puts the trace after a blank
                    // line; any clipboard failure is swallowed, so a tap cannot crash this screen.
                    cm.setPrimaryClip(ClipData.newPlainText("VISTA crash", "$exClass: $exMsg\n\n$trace"))
                    Toast.makeText(this@CrashReportActivity, "Error copied", Toast.LENGTH_SHORT).show()
                } catch (_: Throwable) {}
            }
        }
        root.addView(copyBtn)

        root.addView(label("Full log saved to:\n$logPath", 12f))

        root.addView(label("Stack trace:", 14f, bold = true))
        val traceView = TextView(this).apply {
            text = trace
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        val scroll = ScrollView(this).apply { addView(traceView) }
        // A height of 0 with weight 1 gives the scroll view all the vertical space left after the
        // fixed rows, so a long trace scrolls inside it.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
    }

    /**
     * The launching intent must use these keys, since buildUi reads each value by exactly these
     * names.
     */
    companion object {
        const val EXTRA_CLASS = "crash_class"
        const val EXTRA_MESSAGE = "crash_message"
        const val EXTRA_TRACE = "crash_trace"
        const val EXTRA_LOGPATH = "crash_logpath"
    }
}
