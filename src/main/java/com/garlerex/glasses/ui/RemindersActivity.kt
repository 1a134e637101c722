/*
 * Lets the user add timed reminders, keeps them in a JSON file in app storage, and schedules an
 * exact wake-up alarm for each one that broadcasts to ReminderReceiver. onCreate builds the add
 * form and an empty list host, then calls render. "Set reminder" validates the input, schedules
 * the alarm, then appends the reminder to the file and re-renders. render reads the file again,
 * drops reminders more than a minute overdue, writes the pruned list back and rebuilds the rows.
 * The file is the only shared state: every change reads it fresh instead of keeping a list in
 * memory.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * VISTA-owned reminder list with exact alarms.
 *
 * Storage format (reminders.json):
 *   [{ "id": <ms-epoch>, "text": "...", "at": <ms-epoch> }]
 */
class RemindersActivity : Activity() {

    /**
     * The id is the creation time in epoch milliseconds. Truncated to Int, it is also the
     * PendingIntent request code used to schedule and cancel the alarm.
     */
    data class Reminder(val id: Long, val text: String, val atMs: Long)

    private lateinit var app: VistaApp
    private lateinit var host: LinearLayout
    /**
     * The pattern shows the weekday and clock time but no date, for example "Tue 3:05 PM", so a
     * reminder six days away looks like one later this week.
     */
    private val fmt = SimpleDateFormat("EEE h:mm a", Locale.US)

    /**
     * Returns an empty list when the file is absent or cannot be read or parsed. Array items that
     * are not objects are skipped, and missing fields fall back to org.json's opt defaults instead
     * of failing.
     */
    private fun load(): MutableList<Reminder> {
        val out = mutableListOf<Reminder>()
        try {
            val f = File(filesDir, "vista_store/reminders.json")
            if (!f.isFile) return out
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(Reminder(o.optLong("id"), o.optString("text"), o.optLong("at")))
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Replaces the whole file with the given list and creates the vista_store directory first if
     * needed. Exceptions are ignored, so the caller gets no signal when the list was not stored.
     */
    private fun save(list: List<Reminder>) {
        try {
            val arr = JSONArray()
            list.forEach { arr.put(JSONObject().put("id", it.id).put("text", it.text).put("at", it.atMs)) }
            val f = File(filesDir, "vista_store/reminders.json")
            f.parentFile?.mkdirs()
            f.writeText(arr.toString())
        } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)

        val body = UiKit.page(this, "Smart reminders") { finish() }
        body.addView(
            UiKit.label(
                this,
                "Hands-free style nudges — set them here or say \"remind me…\" to AI Eyes.",
                UiKit.muted, bold = false, size = 14f
            )
        )
        body.addView(UiKit.space(this, 8))

        // ── add card ──────────────────────────────────────────────────────
        val add = UiKit.card(this)
        add.addView(UiKit.label(this, "New reminder", UiKit.navy, true, 15f))
        add.addView(UiKit.space(this, 4))
        val textIn = UiKit.input(this, "What should I remind you about?")
        // Optional pre-fill from the launching intent.
        intent.getStringExtra(EXTRA_PREFILL_TEXT)?.takeIf { it.isNotBlank() }?.let { textIn.setText(it) }
        add.addView(textIn, UiKit.matchWidth(this))
        add.addView(UiKit.space(this, 6))
        add.addView(UiKit.label(this, "In how many minutes?", UiKit.navy, true, 13f))
        val minsIn = UiKit.input(this, "e.g. 20", "20")
        // -1 stands for an absent extra. Only a positive value is written into the minutes field.
        val preMins = intent.getIntExtra(EXTRA_PREFILL_MINS, -1)
        if (preMins > 0) minsIn.setText(preMins.toString())
        add.addView(minsIn, UiKit.matchWidth(this))
        add.addView(UiKit.space(this, 6))
        add.addView(
            UiKit.button(this, "Set reminder", primary = true) {
                val t = textIn.text.toString().trim()
                val mins = minsIn.text.toString().trim().toIntOrNull()
                // 10080 minutes is seven days (7 × 24 × 60). Blank text, non-numeric input, zero
                // or a negative value all show the same message.
                if (t.isEmpty() || mins == null || mins !in 1..10080) {
                    UiKit.snack(this, body, "Enter a reminder and minutes (1–10080).")
                    return@button
                }
                // Multiplying by 60_000L makes the product a Long, so it cannot overflow Int. For
                // example, 20 minutes adds 1,200,000 ms to the current time.
                val r = Reminder(System.currentTimeMillis(), t, System.currentTimeMillis() + mins * 60_000L)
                // Kept and listed only once its alarm is set, so no listed reminder stays silent.
                if (!schedule(r)) {
                    UiKit.snack(this, body, "Couldn't set the alarm — allow exact alarms for VISTA in system settings.")
                    return@button
                }
                // The file is read, appended to and rewritten so that it stays the single source
                // that render reads.
                val list = load(); list.add(r); save(list)
                textIn.setText("")
                UiKit.snack(this, body, "Reminder set for ${fmt.format(Date(r.atMs))}.")
                render()
            },
            UiKit.matchWidth(this)
        )
        body.addView(add, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        // ── list ──────────────────────────────────────────────────────────
        body.addView(UiKit.sectionTitle(this, "Upcoming"))
        host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(host, UiKit.matchWidth(this))

        render()
    }

    private fun render() {
        host.removeAllViews()
        val now = System.currentTimeMillis()
        // Keeps reminders less than one minute past due and sorts them soonest first. With now =
        // 1,000,000, anything at 940,000 or earlier is dropped.
        val list = load().filter { it.atMs > now - 60_000L }.sortedBy { it.atMs }
        // Each render writes the filtered list back, so expired entries leave the file here rather
        // than when their alarm fires.
        save(list) // drop stale ones
        if (list.isEmpty()) {
            host.addView(UiKit.emptyState(this, "⏰", "No reminders",
                "Set one above — VISTA will nudge you even with the app closed."))
            return
        }
        list.forEach { r ->
            val row = UiKit.card(this)
            val line = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val head = UiKit.label(this, "⏰ ${r.text}", UiKit.ink, true, 15f).apply {
                // Zero width with weight 1 makes the text take all spare space, which pushes the
                // time label to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            line.addView(head)
            line.addView(UiKit.label(this, fmt.format(Date(r.atMs)), UiKit.muted, bold = false, size = 13f))
            row.addView(line)
            row.addView(UiKit.space(this, 6))
            row.addView(
                UiKit.button(this, "Cancel", false) {
                    // The alarm is cancelled first. The file is then rewritten without every entry
                    // that has this id, and the list is redrawn from disk.
                    cancelAlarm(r.id)
                    save(load().filter { it.id != r.id })
                    render()
                },
                UiKit.matchWidth(this)
            )
            val lp = UiKit.matchWidth(this)
            lp.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4))
            row.layoutParams = lp
            host.addView(row)
        }
        host.addView(UiKit.space(this, 4))
        host.addView(UiKit.statusLine(this, "Reminders survive reboots only while the app has been opened once — Android 12+ exact alarms need your approval in system settings."))
    }

    // ── scheduling via exact alarms ──────────────────────────────────────────
    /** False when the alarm couldn't be set. */
    private fun schedule(r: Reminder): Boolean {
        return try {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            // cancelAlarm rebuilds this same request code and receiver target. PendingIntent
            // matching ignores extras, so its plain Intent still finds this alarm.
            val pi = PendingIntent.getBroadcast(
                this, r.id.toInt(),
                Intent(this, ReminderReceiver::class.java)
                    .putExtra("text", r.text)
                    .putExtra("id", r.id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Without exact-alarm permission this throws and the reminder is not scheduled.
            am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, r.atMs, pi)
            // Reached only when setExactAndAllowWhileIdle returned without throwing.
            true
        } catch (_: Exception) { false }
    }

    private fun cancelAlarm(id: Long) {
        try {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                this, id.toInt(),
                Intent(this, ReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Any failure here is ignored, so the caller still removes the reminder from the file.
            am.cancel(pi)
        } catch (_: Exception) {}
    }

    companion object {
        /** Extras that pre-fill the add form. Optional —
         *  opening the screen normally works too. */
        const val EXTRA_PREFILL_TEXT = "prefill_text"
        /**
         * Read as an Int extra. Values of zero or less leave the minutes field unchanged.
         */
        const val EXTRA_PREFILL_MINS = "prefill_mins"
    }
}
