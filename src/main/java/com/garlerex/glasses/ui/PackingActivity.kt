/*
 * Shows a packing checklist for one trip type at a time, built from fixed templates, and keeps the
 * ticks for each trip type as a set of item indices. loadState reads the stored JSON once in
 * onCreate into a mutable map. The chip callbacks, every checkbox and the reset button all share
 * that same map. Each of them changes it, writes the whole map back through saveState, and redraws
 * through renderList. renderChips and renderList both empty their containers and rebuild them, so
 * every tap rebuilds views instead of updating them in place.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet

/**
 * Trip packing checklist — templates per trip type, persisted checkbox state.
 * Per-trip checked-index sets are stored as one JSON blob in SettingsStore.
 */
class PackingActivity : Activity() {
    private lateinit var app: VistaApp
    /**
     * Starts as "hiking" each time the activity is created, because it is never saved. It must be
     * a key of templates, or renderList shows an empty list with a 0/0 count.
     */
    private var tripType = "hiking"

    /**
     * Ticks are stored by position in these lists, so inserting or reordering items changes which
     * items show as checked.
     */
    private val templates = mapOf(
        "hiking"  to listOf("Boots (broken in)","Moisture-wicking socks ×2","Water (2L+)","Trail snacks","Map / offline maps","First-aid kit","Headlamp","Rain shell","Sun protection","Trekking poles","Glasses charged"),
        "camping" to listOf("Tent + footprint","Sleeping bag","Sleeping pad","Stove + fuel","Lighter / matches","Cookpot + spork","Food + bear canister","Water filter","Headlamp + batteries","Trash bags","Glasses charged"),
        "beach"   to listOf("Sunscreen","Swimsuit","Towel","Water + snacks","Sunglasses","Hat","Dry bag for phone","Beach umbrella","Glasses charged"),
        "travel"  to listOf("Passport / ID","Phone charger","Glasses + case","Medications","Change of clothes","Toiletries","Snacks","Offline maps downloaded","Emergency contact card"),
        "photo"   to listOf("Glasses fully charged","Phone charged","Lens cloth","Tripod / grip","Extra storage cleared","Golden-hour alarm set","Shot list","Weather checked")
    )

    /**
     * Expects an object of trip type to integer array. For example, {"beach":[0,2]} becomes beach
     * → {0, 2}. Values that are not arrays are skipped, and optInt turns non-numeric entries into
     * 0. Any exception stops the parse and returns whatever was read before it, possibly an empty
     * map.
     */
    private fun loadState(): MutableMap<String, MutableSet<Int>> {
        val out = HashMap<String, MutableSet<Int>>()
        try {
            val o = JSONObject(app.settings.packingState())
            for (k in o.keys()) {
                val arr = o.optJSONArray(k) ?: continue
                val s = HashSet<Int>()
                for (i in 0 until arr.length()) s.add(arr.optInt(i))
                out[k] = s
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Writes every trip's set, including empty ones, so a reset list is stored as an empty array.
     * Exceptions are swallowed, and the on-screen state stays as it is.
     */
    private fun saveState(state: Map<String, Set<Int>>) {
        try {
            val o = JSONObject()
            for ((k, v) in state) {
                val a = JSONArray(); for (i in v) a.put(i); o.put(k, a)
            }
            app.settings.setPackingState(o.toString())
        } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)

        val body = UiKit.page(this, "Packing list") { finish() }
        body.addView(UiKit.label(this, "Pick a trip type — VISTA builds the checklist. Ticks are saved.", UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        val (strip, inner) = UiKit.chipStripBox(this)
        body.addView(strip, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 4))

        val host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(host, UiKit.matchWidth(this))
        // This map is loaded once, and the same reference goes to every render so that changes
        // build up across trip types.
        val state = loadState()

        // A local function that calls itself from the chip callback. The tapped chip sets
        // tripType, then the chips are rebuilt to move the highlight, and then the list is rebuilt
        // for the new type.
        fun renderChips() {
            inner.removeAllViews()
            for (t in templates.keys) {
                UiKit.addChipTo(this, inner, t.replaceFirstChar { it.uppercase() }, t == tripType) {
                    tripType = t; renderChips(); renderList(host, state)
                }
            }
        }

        renderChips()
        renderList(host, state)
    }

    private fun renderList(host: LinearLayout, state: MutableMap<String, MutableSet<Int>>) {
        host.removeAllViews()
        // An unknown tripType falls back to empty lists instead of failing.
        val items = templates[tripType] ?: emptyList()
        val done = state[tripType] ?: emptySet()
        // The count is the size of the stored set. For example, two ticks on the 9-item beach list
        // shows "Beach · 2/9 packed".
        host.addView(UiKit.sectionTitle(this, "${tripType.replaceFirstChar { it.uppercase() }} · ${done.size}/${items.size} packed"))
        val c = UiKit.card(this)
        for ((i, item) in items.withIndex()) {
            val cb = CheckBox(this).apply {
                text = item
                isChecked = done.contains(i)
                setTextColor(UiKit.ink)
                textSize = UiKit.fontScale * 15f
                setPadding(
                    UiKit.dp(this@PackingActivity, 4), UiKit.dp(this@PackingActivity, 8),
                    UiKit.dp(this@PackingActivity, 4), UiKit.dp(this@PackingActivity, 8)
                )
                // The listener is attached after isChecked is set, so setting the initial state
                // does not trigger a save or a redraw.
                setOnCheckedChangeListener { _, checked ->
                    val set = state.getOrPut(tripType) { HashSet() }
                    if (checked) set.add(i) else set.remove(i)
                    saveState(state)
                    renderList(host, state)   // refresh to update the count
                }
            }
            c.addView(cb)
        }
        host.addView(c, UiKit.matchWidth(this))

        host.addView(UiKit.space(this, 8))
        host.addView(UiKit.statusLine(this, "Reset this list:"))
        host.addView(UiKit.space(this, 4))
        host.addView(UiKit.button(this, "Reset checklist", false) {
            // Replaces the set rather than removing the key, so the saved JSON keeps an empty
            // array for this trip.
            state[tripType] = HashSet(); saveState(state); renderList(host, state)
        }, UiKit.matchWidth(this))
    }
}
