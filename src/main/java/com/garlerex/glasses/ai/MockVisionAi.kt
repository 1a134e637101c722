/*
 * Answers vision questions offline by reducing a frame to average red, green and blue values plus
 * a brightness-change score, then choosing canned text from those numbers. ask samples the pixels,
 * classifies the scene and its level of detail, then either returns mockComedy output when the
 * prompt's lens id is "comedy" or builds a reply. That reply combines the question, the scene, a
 * lens note from mockLensDetail and a hint about cloud keys. mockComedy picks its lines
 * arithmetically from the averages, so identical averages always give the same joke. No state is
 * kept between calls.
 */
package com.garlerex.glasses.ai

import android.graphics.Bitmap
import kotlin.math.abs

class MockVisionAi : VisionAi {
    override val displayName = "On-device demo analyst (offline)"

    override suspend fun ask(image: Bitmap, systemPrompt: String, question: String): AiAnswer {
        // Only the first element of the pixelsOf result is used; each entry is read below as a
        // packed ARGB int.
        val (px, _, _) = image.pixelsOf()
        var rSum = 0L; var gSum = 0L; var bSum = 0L; var edge = 0L
        // At most about 4096 pixels are sampled: a 640×480 frame has 307200 pixels, so step is 75
        // and exactly 4096 samples are read; frames under 8192 pixels use step 1.
        val step = (px.size / 4096).coerceAtLeast(1)
        // prevLuma starts at 0, so the first sample adds its whole luma to edge.
        var prevLuma = 0; var n = 0
        var i = 0
        while (i < px.size) {
            val p = px[i]
            // Alpha in the top byte is ignored; red, green and blue come from the lower three
            // bytes.
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            rSum += r; gSum += g; bSum += b
            // The weights sum to 256, so the shift divides by 256 and luma stays within 0..255.
            val luma = (r * 77 + g * 150 + b * 29) shr 8
            // Luma change between consecutive samples serves as a rough texture measure
            edge += abs(luma - prevLuma); prevLuma = luma; n++
            i += step
        }
        // Each average is over sampled pixels only and lies in 0..255.
        val r = rSum / n; val g = gSum / n; val b = bSum / n
        val bright = (r + g + b) / 3
        val edgeAvg = edge / n.coerceAtLeast(1)

        // The first matching branch wins. For example, r=30, g=30, b=90 gives bright 50, which is
        // not dark; 90 > 60 and 90 > 40, so the scene is blue-dominant. A bright blue sky never
        // reaches the bright > 200 branch.
        val scene = when {
            bright < 40 -> "a dark scene — likely night, indoors, or the lens is covered"
            b > r + 30 && b > g + 10 -> "a bright blue-dominant scene — open sky or water"
            g > r + 15 && g > b -> "a green-dominant scene — vegetation, a trail through trees or a field"
            r > g + 40 && r > b + 40 -> "a warm red-dominant scene — sunset light, rock, or autumn foliage"
            bright > 200 -> "a very bright scene — midday sun or snow"
            else -> "a balanced daylight scene"
        }
        // edgeAvg is the mean absolute luma jump between consecutive samples; above 40 counts as
        // busy, 19..40 as moderate, and anything lower as smooth.
        val detail = when {
            edgeAvg > 40 -> "with lots of texture and edges — a busy, detailed view"
            edgeAvg > 18 -> "with moderate detail"
            else -> "looking fairly smooth and open"
        }

        // Both the lens display name and its id are derived from the system prompt through Lenses.
        val lens = Lenses.nameOf(systemPrompt)
        // A blank question is replaced, so the reply always quotes some question.
        val q = question.ifBlank { "What am I looking at?" }

        // The comedy lens skips the scene sentence and the cloud-key hint entirely.
        if (Lenses.idOf(systemPrompt) == "comedy") return AiAnswer(mockComedy(r, g, b), "on-device demo")

        val reply = buildString {
            append("[$lens — demo answer] ")
            append("Your question: \"$q\". ")
            append("From this frame I see $scene, $detail. ")
            append(mockLensDetail(systemPrompt, r, g, b))
            append(" Save a cloud API key (Muse or Gemini) in Settings for full vision answers.")
        }
        return AiAnswer(reply, "on-device demo")
    }

    /**
     * An unrecognised lens id yields an empty string, so the reply runs straight from the scene
     * sentence to the cloud-key hint.
     */
    private fun mockLensDetail(systemPrompt: String, r: Long, g: Long, b: Long): String =
        when (Lenses.idOf(systemPrompt)) {
            "clouds" -> "Demo cloud reading: " +
                (if (b > r) "blue sky with fair-weather clouds — stable conditions."
                 else "muted sky — check again in an hour.")
            "comedy" -> mockComedy(r, g, b)
            "wildlife" -> "Demo spotter: the on-device motion detector is watching for movement; " +
                "the cloud model will name species from a clear frame."
            "firstaid" -> "DEMO ONLY — not medical advice. The demo model cannot assess injuries. " +
                "Call emergency services for anything urgent."
            "camp" -> "Demo campsite scan: I can see general shapes only — walk the site and tick items off manually for now."
            "fish" -> "Demo fish ID: save a species guess manually for now — the cloud model identifies from a clear photo."
            "signs" -> "ML Kit models still downloading — on-device OCR will read this sign once ready; " +
                "the cloud model translates live."
            "nightsky" -> "Demo sky note: the frame is " +
                (if ((r + g + b) / 3 < 60) "dark enough for stargazing" else "too bright for stars right now.")
            "naturalist" -> "Demo naturalist note: the color balance suggests " +
                (if (g > r) "leafy habitat — good for songbirds this hour."
                 else "open ground — watch for raptors riding thermals.")
            "narrator" -> "Demo narration: you are out on the trail, moving through " +
                (if (g > r) "green, living country." else "open land under a wide sky.")
            else -> ""
        }

    /**
     * Uses the same brightness and dominance thresholds as ask, in the same order, so the joke
     * category matches the scene text.
     */
    private fun mockComedy(r: Long, g: Long, b: Long): String {
        val bright = (r + g + b) / 3
        val commentary = when {
            bright < 40 -> listOf(
                "Either it's midnight, or you've invented the world's first pocket-sized cave.",
                "I've seen brighter footage from a submarine. Bold aesthetic, though.",
                "Breaking news: local legend discovers the inside of their own pocket.",
            )
            b > r + 30 && b > g + 10 -> listOf(
                "So much blue. Somewhere a screensaver just filed a copyright claim.",
                "Water or sky? Either way, ten out of ten for committing to a color.",
                "This view has main-character energy. The horizon called — it wants royalties.",
            )
            g > r + 15 && g > b -> listOf(
                "Peak foliage behavior. The trees are showing off and frankly, they've earned it.",
                "Somewhere in this greenery is a squirrel judging your life choices.",
                "Nature called — it says you're doing great and to drink some water.",
            )
            r > g + 40 && r > b + 40 -> listOf(
                "Golden hour called in a favor and the sky DELIVERED.",
                "Everything's glowing like the opening shot of a movie where nothing bad happens.",
                "If this light were a person, it would absolutely be late to everything.",
            )
            bright > 200 -> listOf(
                "So bright I need sunglasses for my sunglasses.",
                "This scene has the exposure cranked to eleven. Respect the confidence.",
                "Somewhere a photographer just whispered 'a bit overexposed' and vanished.",
            )
            else -> listOf(
                "A perfectly balanced scene. The rule of thirds sends its regards.",
                "This view walked so your camera roll could run.",
                "Honestly? Solid framing. The glasses are doing the heavy lifting today.",
            )
        }
        val dialogue = listOf(
            "DIALOGUE: none",
            "DIALOGUE: Dog: \"Oh great, the human's filming again. Everyone act natural.\"\nSquirrel: \"Too late, I'm already in my documentary era.\"",
            "DIALOGUE: Hiker: \"Is this the right trail?\"\nAlso hiker: \"There are no wrong trails, only unexpected cardio.\"",
            "DIALOGUE: Cat: \"I was napping. This better be important.\"\nHuman: \"Smile!\"\nCat: \"I don't do requests.\"",
        )
        // The averages are never negative, so each modulo is already in range. For example, r=100,
        // g=120, b=80 selects the green list: (360+100+560) % 3 = 0 picks its first line, and
        // (500+120+240) % 4 = 0 picks "DIALOGUE: none".
        val pick = ((g * 3 + r + b * 7) % commentary.size).toInt().coerceAtLeast(0)
        val dpick = ((r * 5 + g + b * 3) % dialogue.size).toInt().coerceAtLeast(0)
        return "COMMENTARY: ${commentary[pick]}\n${dialogue[dpick]}"
    }
}
