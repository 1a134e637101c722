/*
 * Builds a kids-mode screen of four large tappable tiles, each leading to another screen. The
 * screen is themed from the app settings, and a back action closes it. Each tile is a pale cyan
 * card with an emoji and a bold title. It fades in through the animation helper once added, and on
 * tap gives haptic feedback before launching its target.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import com.garlerex.glasses.VistaApp

/** Kids mode — big, simple, colorful tiles. */
class KidsModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast assumes the app's Application class is VistaApp; any other type throws
        // ClassCastException here.
        val app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        val body = UiKit.page(this, "Kids mode") { finish() }
        body.addView(UiKit.label(this, "Big buttons for little explorers.", UiKit.muted, false, 15f))
        body.addView(UiKit.space(this, 10))

        // Opens the given activity, or FeatureActivity with the feature id when no activity is given
        fun tile(emoji: String, title: String, activityCls: Class<*>?, featureId: String?) {
            val tile = UiKit.card(this).apply {
                setBackgroundColor(UiKit.paleCyan)
                // Without these flags the card would not take taps or keyboard and D-pad focus.
                isClickable = true; isFocusable = true
                setPadding(
                    UiKit.dp(this@KidsModeActivity, 20), UiKit.dp(this@KidsModeActivity, 22),
                    UiKit.dp(this@KidsModeActivity, 20), UiKit.dp(this@KidsModeActivity, 22)
                )
                addView(UiKit.label(this@KidsModeActivity, emoji, UiKit.ink, false, 52f).apply { gravity = Gravity.CENTER })
                addView(UiKit.space(this@KidsModeActivity, 6))
                addView(UiKit.label(this@KidsModeActivity, title, UiKit.navy, true, 22f).apply { gravity = Gravity.CENTER })
                setOnClickListener {
                    // Feedback fires before the launch, so it is felt even while the next screen
                    // opens.
                    UiKit.haptic(this@KidsModeActivity, this)
                    // A non-null class wins over the feature id; if both were null,
                    // FeatureActivity would start with a null "feature_id" extra.
                    if (activityCls != null) startActivity(Intent(this@KidsModeActivity, activityCls))
                    else startActivity(Intent(this@KidsModeActivity, FeatureActivity::class.java).putExtra("feature_id", featureId))
                }
            }
            // The 6dp top and bottom margins give 12dp between neighbouring tiles.
            body.addView(tile, UiKit.matchWidth(this).apply {
                setMargins(0, UiKit.dp(this@KidsModeActivity, 6), 0, UiKit.dp(this@KidsModeActivity, 6))
            })
            // The animation runs only after the tile is attached to the page.
            UiKit.animateIn(this, tile)
        }
        tile("👁", "Ask AI eyes", AiEyesActivity::class.java, null)
        tile("😂", "Funny caption", ComedyActivity::class.java, null)
        // This is the only tile sent through FeatureActivity, with the id "treasure".
        tile("🗺", "Treasure hunt", null, "treasure")
        tile("🔍", "Search memories", SearchMemoriesActivity::class.java, null)

        body.addView(UiKit.space(this, 6))
        body.addView(UiKit.label(this, "Grown-up? Tap ‹ Back up top to leave kids mode.", UiKit.muted, false, 13f).apply { gravity = Gravity.CENTER })
    }
}
