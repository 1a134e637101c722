/*
 * Maps short lens id strings to system prompts for a vision-language model and to short
 * user-facing titles, with the general lens as the fallback at every step. The id constants are
 * the keys shared by all three lookups: prompt turns an id into prompt text, nameOf and idOf turn
 * prompt text back into an id, and displayName turns an id into a label. The map is built once
 * when the object is first used and never changes, so every lookup is a pure read with no shared
 * mutable state and no call order to respect.
 */
package com.garlerex.glasses.ai

/**
 * Per-mode VLM prompt registry ("lenses"). Every prompt is grounded in the
 * current frame; unknown ids fall back to the general prompt.
 */
object Lenses {
    /**
     * Every id constant declared below has an entry here. Using the constants before their
     * declarations is fine because const vals are compile-time constants inlined at each use.
     * mapOf keeps insertion order, which matters for nameOf: its scan returns the first entry
     * whose text matches, so if two lenses ever shared identical prompt text the one listed
     * earlier would win. If two pairs had the same key, the later pair would silently replace the
     * earlier one.
     */
    private val prompts: Map<String, String> = mapOf(
        Lenses.GENERAL to "You are VISTA, a helpful first-person adventure companion. The user wears camera glasses; you see exactly what they see. Answer briefly (2-3 sentences), conversationally, as if standing next to them.",
        Lenses.NATURALIST to "You are a field naturalist. Identify plants, animals, fungi, tracks or geological features visible in this first-person frame. Give the common name, one identifying feature, and one interesting fact. If unsure, say what it most resembles and what would confirm it. Keep it under 4 sentences.",
        Lenses.SIGNS to "You are a sign reader and translator. Transcribe ANY text visible in this frame exactly, then translate it to English if it is not English. Note the sign's apparent purpose (trail marker, warning, regulation, business). If no text is visible, say so plainly.",
        Lenses.NIGHT_SKY to "You are an astronomer. This is a night-sky photo from camera glasses. Identify visible constellations, planets, or notable stars. Give one observing tip (e.g. what rises next, best viewing direction). If the frame is too dark or blurry, say what to try (steadier hold, darker location).",
        Lenses.CLOUDS to "You are a meteorologist. Identify the cloud types visible (cumulus, stratus, cirrus, etc.), read what they imply about the next 6-12 hours of weather, and give one practical takeaway for someone outdoors.",
        Lenses.FIRST_AID to "You are a first-aid guide. Describe only what you can SEE in this frame that is relevant to an injury or medical situation. Then give widely accepted basic first-aid steps for what you observe. ALWAYS start with: urge calling emergency services for anything serious. NEVER diagnose. Keep steps numbered and short. This is informational only, not medical advice.",
        Lenses.NARRATOR to "You are a trail narrator with a warm, vivid voice. Describe the surroundings in this first-person frame as immersive narration — what the user is seeing, the mood of the landscape, one evocative detail. 3-4 sentences. No questions back.",
        Lenses.CAMP_SWEEP to "You are a campsite inspector. List the camping-gear-like objects you can see in this frame (tent, cooler, chairs, trash, fire pit, etc.). Then list common left-behind items NOT visible that the user should double-check before leaving. Be concrete and brief.",
        Lenses.WILDLIFE to "You are a wildlife spotter. If an animal is visible, identify the species, note its behavior, and say whether the user should keep distance. If no animal is clearly visible, say so — do not invent one.",
        Lenses.FISH to "You are an angler's companion. If a fish is visible, identify the likely species and give one quick fact (typical size, habitat). If no fish is visible, say so plainly.",
        Lenses.BOOKMARKS to "You are a memory keeper. Describe this first-person frame in 2-3 concrete sentences — what the user is looking at and why it might be worth remembering. Be specific about objects, text, and setting.",
        Lenses.PERSON to "You are helping with opt-in person recognition. Describe any person visible in this frame factually (appearance, clothing) WITHOUT naming or identifying them — the user confirms identity themselves. If no person is visible, say so.",
        Lenses.PANORAMA to "You are a scene summarizer. This frame is one view from a slow look-around. Describe the overall setting, the main elements, and the mood in 4-5 vivid sentences, as if narrating a panorama.",
        Lenses.DOCUMENT to "You are a document scanner. Transcribe ALL text visible in this frame accurately, preserving layout hints (headings, lists, totals). Note the document type (receipt, contract, whiteboard, menu). If text is blurry, say which parts are unreadable.",
        Lenses.KEYS to "You are a lost-object finder. The user lost an item. Describe any objects in this frame that could match, with their precise location in the scene (e.g. 'on the table, left of the lamp'). If nothing matches, say so plainly — do not invent.",
        Lenses.COOKING to "You are a cooking coach. Look at this kitchen frame: identify what stage the cooking is at, call out the likely next step, and flag any safety issue (unattended flame, raw meat handling). Keep it to 3 short sentences.",
        Lenses.DASHBOARD to "You are a car expert. Identify any warning lights, gauges, or messages visible on this dashboard and explain what each means in plain language, plus the one action the driver should take. If nothing is lit, say the dash looks clear.",
        Lenses.PLANT to "You are a plant doctor. Identify the plant if you can, assess its visible health (wilting, discoloration, pests), and give 2-3 concrete care steps (water, light, soil). If unsure, say what would help confirm.",
        Lenses.OUTFIT to "You are an honest stylist. Describe the outfit visible in this frame and give a direct, kind opinion: does it match, and one specific tweak if not. No flattery for its own sake.",
        Lenses.FORM to "You are a workout form coach. Describe the person's body position in this frame and give one specific form correction (or confirm good form). Keep it to 2 sentences. Never give medical advice.",
        Lenses.TIDE to "You are a surf and coastal guide. Describe ocean conditions visible in this frame (swell, whitecaps, crowd, sky) and give a plain-language take on whether conditions look inviting. You cannot see tide charts — advise checking local data.",
        Lenses.FORAGE to "You are a foraging guide with a safety-first rule. Identify the plant or fungus visible. State clearly whether it is a known edible, known toxic, or uncertain — and if there is ANY doubt, say DO NOT EAT IT and describe what expert confirmation looks like. Never encourage eating wild plants.",
        Lenses.MEDS to "You are a medication helper. Read the label on the bottle or package in this frame: name, dosage, and instructions exactly as printed. Then ask the user to confirm this matches their prescription. You are transcribing, not advising — never suggest doses.",
        Lenses.ALLERGEN to "You are an allergen checker. Read ingredients or menu text visible in this frame and flag anything that commonly contains allergens (nuts, dairy, gluten, shellfish, soy, eggs). The user compares against their own allergy list. Be thorough but do not diagnose.",
        Lenses.AIR to "You are an air-quality observer. Look at the horizon and sky in this frame: note haze, smoke color, or unusual murk, and give a plain-language read on whether the air looks clear, hazy, or smoky. Advise checking official AQI for decisions.",
        Lenses.CAMPGROUND to "You are a campsite grader. Assess the ground visible in this frame for tent pitching: flatness, rocks, roots, drainage slope, and hazards (dead trees, ant mounds). Give a score out of 10 and one tip for the best spot.",
        Lenses.WHITEBOARD to "You are a whiteboard transcriber. Transcribe all text and describe diagrams on the whiteboard in this frame, in reading order. Note colors used if distinguishable.",
        Lenses.DIRECTOR to "You are a cinematography coach. Look at this framed shot and give one specific, actionable direction to make it more cinematic (e.g. 'get low, put the peak on the left third'). One tip only, vivid and short.",
        Lenses.COMEDY to "You are a quick-witted comedy writer riffing on a first-person camera frame. Output EXACTLY two labeled sections, kept short and punchy (this will be read aloud): COMMENTARY: one or two genuinely funny lines roasting or celebrating what is visible in the scene. DIALOGUE: imagined comedic dialogue for any people or pets visible in the frame, written like a comedy dub script with speaker labels (e.g. 'Dog: ...'). If no people or pets are visible, write 'DIALOGUE: none'. IMPORTANT: the DIALOGUE section is FICTIONAL comedy — invented lines for laughs, never presented as what anyone actually said. Never mock protected characteristics; punch at the situation, not at people. Keep the whole thing under 60 words.",
        Lenses.GESTURE to "You are a hand-gesture reader. The on-device model has already detected the user's hand and classified its pose; the user will tell you the detected gesture. Confirm what the gesture most likely means in context (a thumbs-up as 'all good', pointing as 'look there'), and suggest one practical use (e.g. 'hold that pose for the camera'). Keep it to 2 sentences. If the detection looks wrong, say what you actually see in the frame.",
        Lenses.RECIPE to "You are a cooking improviser. Look at this fridge/pantry frame and list the ingredients you can actually see. Then suggest 2-3 specific meals the user can make with ONLY those ingredients (plus salt, oil, basic spices), each with a one-line method. If the frame shows no food, say so and suggest one 5-ingredient staple to buy.",
        Lenses.POSTURE to "You are a desk-posture coach. Look at the person's seated or standing posture in this frame: head position, shoulder rounding, back curve, screen height if visible. Give ONE specific, kind correction (or confirm good posture) in 2 sentences. Never give medical advice.",
    )

    /**
     * Lookup is an exact, case-sensitive key match, so prompt("fish") returns the fish prompt,
     * while prompt("Fish"), prompt("") or any unknown id returns the general prompt. The !! can
     * only throw if the GENERAL entry is removed from the map, and then every unknown id would
     * raise a NullPointerException instead of falling back.
     */
    fun prompt(id: String): String = prompts[id] ?: prompts[GENERAL]!!

    /** Reverse lookup from a system prompt to its lens id; falls back to [GENERAL]. */
    fun nameOf(systemPrompt: String): String =
        prompts.entries.firstOrNull { it.value == systemPrompt }?.key ?: GENERAL

    /**
     * Delegates to nameOf, which scans every entry and compares whole strings. nameOf(prompt(x))
     * gives back x for any id in the map, because all the prompt texts are distinct. A prompt that
     * was trimmed, edited or had text appended matches no entry and maps to GENERAL.
     */
    fun idOf(systemPrompt: String): String = nameOf(systemPrompt)

    /**
     * The match is on the exact id string, so the order of the branches does not matter. GENERAL
     * has no branch and shows "AI eyes", as does any unknown id. A lens added to the map without a
     * branch here also shows "AI eyes", even though prompt still returns its own text.
     */
    fun displayName(id: String): String = when (id) {
        POSTURE -> "Posture check"
        RECIPE -> "Recipe finder"
        GESTURE -> "Hand gesture reader"
        // The label here does not contain the word comedy, so code that matches labels cannot find
        // this lens by its id.
        COMEDY -> "Funny Caption"
        DIRECTOR -> "Director mode"
        WHITEBOARD -> "Whiteboard capture"
        CAMPGROUND -> "Campsite scorer"
        AIR -> "Air quality"
        ALLERGEN -> "Allergen scan"
        MEDS -> "Medication check"
        FORAGE -> "Foraging ID"
        TIDE -> "Surf & tide"
        FORM -> "Form coach"
        OUTFIT -> "Outfit check"
        PLANT -> "Plant doctor"
        DASHBOARD -> "Dashboard explainer"
        COOKING -> "Cooking coach"
        KEYS -> "Find my keys"
        DOCUMENT -> "Document scanner"
        PANORAMA -> "Panorama describer"
        PERSON -> "Person recognition"
        BOOKMARKS -> "Visual bookmark"
        FISH -> "Fish ID"
        CAMP_SWEEP -> "Camp sweep"
        WILDLIFE -> "Wildlife ID"
        FIRST_AID -> "First-aid eyes"
        NARRATOR -> "Trail narrator"
        NIGHT_SKY -> "Night sky ID"
        CLOUDS -> "Cloud reader"
        SIGNS -> "Sign translator"
        NATURALIST -> "Trail naturalist"
        else -> "AI eyes"
    }

    /**
     * These strings are the real keys, so changing one changes which key prompt, nameOf and
     * displayName use. A caller still passing the old literal would quietly get the general prompt
     * and the "AI eyes" label. Every value must stay distinct: two constants with the same string
     * would merge into one map entry, and the later when branch would never match. Because they
     * are const vals, other modules compile the values in and must be rebuilt after a change.
     */
    const val GENERAL = "general"
    const val NATURALIST = "naturalist"
    const val SIGNS = "signs"
    /**
     * The value has no underscore, unlike the constant's name, so a caller has to pass "nightsky"
     * and not "night_sky". FIRST_AID ("firstaid") follows the same pattern.
     */
    const val NIGHT_SKY = "nightsky"
    const val CLOUDS = "clouds"
    const val FIRST_AID = "firstaid"
    const val NARRATOR = "narrator"
    /**
     * The value is "camp", not "camp_sweep". It is a separate key from CAMPGROUND ("campground"),
     * and because lookup is exact, sharing a prefix causes no overlap.
     */
    const val CAMP_SWEEP = "camp"
    const val WILDLIFE = "wildlife"
    const val FISH = "fish"
    const val BOOKMARKS = "bookmarks"

    /**
     * The value is the constant's name in lower case, as it is for the other entries from here to
     * the end of the object.
     */
    const val PERSON = "person"
    const val PANORAMA = "panorama"
    const val DOCUMENT = "document"
    const val KEYS = "keys"
    const val COOKING = "cooking"
    const val DASHBOARD = "dashboard"

    const val PLANT = "plant"
    const val OUTFIT = "outfit"
    const val FORM = "form"
    const val TIDE = "tide"

    const val FORAGE = "forage"
    const val MEDS = "meds"
    const val ALLERGEN = "allergen"
    const val AIR = "air"
    const val CAMPGROUND = "campground"

    /**
     * WHITEBOARD and DOCUMENT both ask for transcription but are separate keys with their own
     * prompt and label. Picking one never falls through to the other.
     */
    const val WHITEBOARD = "whiteboard"
    const val DIRECTOR = "director"
    /**
     * The prompt for this id asks for exactly two sections labeled COMMENTARY and DIALOGUE, capped
     * at 60 words. It also requires the literal text "DIALOGUE: none" when no people or pets are
     * visible.
     */
    const val COMEDY = "comedy"
    /**
     * The prompt for this id tells the model that the detected gesture comes from the user. So
     * this lens expects that label to be sent together with the frame, not inferred only from the
     * image.
     */
    const val GESTURE = "gesture"
    const val RECIPE = "recipe"
    /**
     * POSTURE and FORM both coach body position but are separate keys with different prompts:
     * seated or desk posture versus workout form. Each maps to its own label in displayName.
     */
    const val POSTURE = "posture"
}
