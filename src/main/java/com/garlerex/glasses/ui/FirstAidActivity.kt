/*
 * Shows a fixed list of first-aid cards on a themed page. Each card has a header row with a glyph,
 * a title and a chevron, above a hidden numbered list of steps that a tap toggles open or closed.
 * applyVistaTheme runs with the app's settings before any view is built. Each card keeps its own
 * open flag, captured by its click listener, so cards expand independently. Nothing is saved when
 * the activity is recreated, so every card starts collapsed.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp

/** Offline first-aid reference shown as collapsible cards, with an informational-only disclaimer. */
class FirstAidActivity : Activity() {

    /**
     * glyph is the emoji shown in the header, and steps are shown numbered from 1 in list order.
     */
    data class Card(val glyph: String, val title: String, val steps: List<String>)

    /**
     * List order is display order, and onCreate builds one card per entry, so adding an entry here
     * is enough to show a new card.
     */
    private val cards = listOf(
        Card("🫀", "CPR (adult)", listOf(
            "Call emergency services immediately — put them on speaker.",
            "Push hard and fast in the center of the chest: 100–120/min, 5–6 cm deep.",
            "Let the chest fully recoil between compressions.",
            "Keep going until help arrives or the person starts breathing.",
            "If trained and willing, give 2 rescue breaths per 30 compressions.")),
        Card("🫁", "Choking", listOf(
            "Ask: \"Are you choking?\" If they can't speak or cough, act.",
            "Stand behind, wrap arms around the waist.",
            "Make a fist above the navel, grasp it, and thrust sharply inward and upward.",
            "Repeat until the object comes out or they become unresponsive.",
            "If unresponsive: call emergency services and start CPR.")),
        Card("🩸", "Severe bleeding", listOf(
            "Call emergency services.",
            "Press firmly on the wound with the cleanest cloth available.",
            "Don't remove soaked cloth — add more on top.",
            "Keep pressure until help arrives; keep the person still and warm.")),
        Card("🔥", "Burns", listOf(
            "Cool under lukewarm running water for 20 minutes.",
            "Remove jewelry near the burn before swelling starts.",
            "Cover loosely with cling film or a clean non-fluffy cloth.",
            "Don't pop blisters or apply ice, butter, or toothpaste.",
            "Seek care for burns larger than your palm, or on face/hands/feet.")),
        Card("🦵", "Sprains", listOf(
            "Stop activity — don't \"walk it off\" if you can't bear weight.",
            "Rest, ice 15 min at a time, compress lightly, elevate above the heart.",
            "Seek care if you heard a pop, see deformity, or can't bear weight.")),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)

        // The trailing lambda finishes the activity when the page invokes it.
        val panel = UiKit.page(this, "First-aid quick cards") { finish() }
        panel.addView(UiKit.label(this,
            "Offline reference for trail emergencies. Tap a card to expand.", UiKit.muted, size = 14f))
        panel.addView(UiKit.space(this, 4))
        panel.addView(UiKit.statusLine(this,
            "⚠ Informational only — call emergency services first for anything serious. This is never a diagnosis."))
        panel.addView(UiKit.space(this, 8))

        for (card in cards) {
            // Making the card clickable and focusable lets the whole box take the toggle tap, not
            // only the header.
            val box = UiKit.card(this).apply { isClickable = true; isFocusable = true }
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            header.addView(UiKit.label(this, card.glyph, UiKit.ink, size = 26f).apply {
                setPadding(0, 0, UiKit.dp(this@FirstAidActivity, 10), 0)
            })
            // A width of 0 with weight 1 lets the title fill the row's remaining width, which
            // pushes the chevron to the right edge.
            header.addView(UiKit.label(this, card.title, UiKit.navy, bold = true, size = 16f)
                .apply { layoutParams = LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f) })
            val chev = UiKit.label(this, "▸", UiKit.muted, bold = true, size = 20f)
            header.addView(chev)
            box.addView(header)

            val stepsHost = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Steps start GONE so they take no space until the card is opened.
                visibility = View.GONE
                setPadding(0, UiKit.dp(this@FirstAidActivity, 8), 0, 0)
            }
            // i is zero-based, so the first step is labelled "1." and the fifth "5.".
            card.steps.forEachIndexed { i, s ->
                stepsHost.addView(UiKit.label(this, "${i + 1}. $s", UiKit.ink, size = 14f)
                    .apply { setPadding(0, UiKit.dp(this@FirstAidActivity, 4), 0, UiKit.dp(this@FirstAidActivity, 4)) })
            }
            box.addView(stepsHost)

            // This flag is declared inside the loop, so each card's listener captures its own
            // copy.
            var open = false
            box.setOnClickListener {
                open = !open
                // The first tap sets open to true, shows the steps and switches the chevron to ▾;
                // a second tap reverses both.
                stepsHost.visibility = if (open) View.VISIBLE else View.GONE
                chev.text = if (open) "▾" else "▸"
                UiKit.haptic(this, box)
            }
            // Cards get 4dp margins above and below, and these add up, so neighbouring cards are
            // 8dp apart.
            box.layoutParams = UiKit.matchWidth(this)
                .apply { setMargins(0, UiKit.dp(this@FirstAidActivity, 4), 0, UiKit.dp(this@FirstAidActivity, 4)) }
            panel.addView(box)
            UiKit.animateIn(this, box)
        }
    }
}
