/*
 * Holds a fixed, in-memory list of feature entries and answers three kinds of lookup against it:
 * by exact id, by exact category, and by free-text words. Every entry is built once when the
 * object is first used, and the list is never changed afterwards, so all lookups read the same
 * shared data and need no setup call first. The order of entries in that list is the order every
 * lookup returns, because each lookup walks the list from the front and keeps matches in place.
 * Category strings are plain text, so a lookup only works when its text matches an entry's
 * category exactly.
 */
package com.garlerex.glasses.features

/** Catalog of all VISTA features, grouped by category. */
object FeatureCatalog {
    /**
     * Six category names, kept in a separate list from the entries. The entries below each repeat
     * one of these strings as their category. Nothing here ties the two lists together, so
     * renaming a category means changing the string here and in every matching entry. Otherwise
     * byCategory returns an empty list for the new name, and the old entries are no longer reached
     * through this list. The order of this list is independent of entry order; byCategory keeps
     * the order of the entries, not this one.
     */
    val categories = listOf("Smarter AI", "Everyday genius", "Wilder adventures", "Squad & sharing", "Health & safety", "Fun & creative")

    /**
     * Every feature entry, as a read-only list built once. Entries that take blocks pass them
     * through the named interactive argument, so they can skip the optional string before it.
     * Several entries share the same eighth positional string: "safety" is used by safety_net,
     * crash_sos and sosphoto, and "highlightreel" by highlightreel and slowmo. That value is
     * therefore not a key. The first string (matched by byId) is what tells entries apart.
     * Inserting or moving an entry changes the order every lookup returns.
     */
    val all = listOf(
        VistaFeature("pov", "Wilder adventures", "POV companion",
            "Live view, capture, trip tracking",
            "The heart of VISTA: live point-of-view from your glasses, one-tap photos, interval auto-shots, and GPS trip recording with a rolling video buffer.",
            "Phone hardware", "📹", "home"),
        VistaFeature("ai_eyes", "Smarter AI", "AI eyes",
            "Ask anything about your view",
            "Point your glasses at anything and ask. Answers come from on-device ML Kit vision (Pixel TPU — real labels, detections and OCR), or Muse / Gemini in the cloud if you save an API key — spoken aloud through your glasses.",
            "On-device ML Kit · Cloud optional", "👁", "ai"),
        VistaFeature(
            "gesture_reader", "Smarter AI", "Hand gesture reader",
            "Show your palm — on-device AI names the gesture",
            "Hold your hand up to the glasses: on-device MediaPipe hand landmarks (Tasks Vision 0.10.26.1, no key, no cloud) classify the pose — open palm, fist, pointing, thumbs up, victory, finger counts — and the AI explains what it means in context.",
            "On-device · MediaPipe Tasks", "🖐", "gesture",
            interactive = listOf(
                Block.Hero(
                    "The hand-landmarker model downloads once (~35 MB, on Wi-Fi) and then runs fully offline on your phone.",
                    actionLabel = "Read my hand"
                ),
                Block.Lens("gesture", "Show a hand gesture to the camera")
            )
        ),
        VistaFeature("moments", "Fun & creative", "Moment catcher",
            "Auto-saves the interesting bits",
            "The on-device detector watches your trip and auto-saves clips when the scene changes or a subject appears. Boring stretches are quietly discarded.",
            "On-device · ML Kit", "✨", "journal/moments"),
        VistaFeature("voice_notes", "Everyday genius", "Voice notes",
            "Hands-free dictated diary",
            "Dictate notes without touching your phone. Each note is transcribed and stamped with time and GPS.",
            "Phone hardware", "🎙", "journal/notes"),
        VistaFeature("search_memories", "Everyday genius", "Search memories",
            "Ask for any memory",
            "Type \"sunset photos\" or \"my keys on the table\" — VISTA embeds your words with EmbeddingGemma 2 on-device and finds the matching moments, photos and notes. Fully offline after a one-time model download.",
            "On-device · EmbeddingGemma 2", "🔍", "searchmemories"),
        VistaFeature("safety_net", "Health & safety", "Safety net",
            "Fall detection + SOS",
            "Fall/crash detection from your phone's motion sensors. If you don't respond to the countdown, VISTA saves the last 60 seconds of footage and texts your emergency contact with your GPS location.",
            "Phone hardware", "🛡", "safety"),
        VistaFeature("naturalist", "Smarter AI", "AI trail naturalist",
            "Name that plant, bird, or rock",
            "Your pocket field guide. Point at plants, animals, tracks or rock formations and get an identification with one fascinating fact.",
            "On-device ML Kit · Cloud optional", "🌲",
            interactive = listOf(Block.Lens("naturalist", "Point at something wild…"))),
        VistaFeature("nightsky", "Smarter AI", "Night sky ID",
            "What's that star?",
            "Hold still, look up, and ask. Identifies constellations, planets and bright stars, with one observing tip per session.",
            "On-device ML Kit · Cloud optional", "🌌",
            interactive = listOf(Block.Lens("nightsky", "Frame the sky and ask…"))),
        VistaFeature("signs", "Smarter AI", "Sign translator",
            "Read any sign, any language",
            "Trail markers, warning signs, regulations, menus — VISTA transcribes the text in your view and translates it, then reads it aloud.",
            "On-device ML Kit · Cloud optional", "🪧",
            interactive = listOf(Block.Lens("signs", "Point at a sign…"))),
        VistaFeature("clouds", "Smarter AI", "Cloud reader",
            "Read the sky like a forecast",
            "Point at the sky for a cloud-type identification and a plain-language read on the next 6–12 hours of weather.",
            "On-device ML Kit · Cloud optional", "☁️",
            interactive = listOf(Block.Lens("clouds", "Point at the sky…"))),
        VistaFeature("narrator", "Smarter AI", "Trail narrator",
            "Your hike, narrated",
            "Like a nature documentary about your own hike: every few minutes VISTA describes the landscape around you in vivid narration, spoken through your glasses. Interval is adjustable in Settings.",
            "On-device ML Kit · Cloud optional", "📖",
            interactive = listOf(Block.Lens("narrator", "Narrate this view now…"))),
        VistaFeature("wildlife", "Smarter AI", "Wildlife spotter",
            "Eyes that never blink",
            "The on-device detector watches the stream for animals while you hike. When something moves into view it alerts you and auto-captures a photo — no more missed sightings.",
            "On-device · ML Kit", "🦊", interactive = listOf(
                Block.Lens("wildlife", "Or identify what's in view right now…")
            )),
        VistaFeature("firstaid", "Smarter AI", "First-aid eyes",
            "Calm guidance, fast",
            "Describes what it can see in an injury situation and talks through widely accepted basic first-aid steps — always urging you to call emergency services first. Informational only, never a diagnosis.",
            "On-device ML Kit · Cloud optional", "⛑", interactive = listOf(
                Block.Lens("firstaid", "Describe what you see…")
            )),
        VistaFeature("summit", "Wilder adventures", "Summit logger",
            "Bag it, log it",
            "One tap at the top: captures a summit photo, your GPS position and altitude, and files it in your peak-bagging logbook.",
            "Phone hardware", "⛰", interactive = listOf(
                Block.Hero("Standing on top? Log it — photo, GPS and altitude are captured automatically.", actionLabel = "Log this summit"),
                Block.Logbook("Peak name, route notes…")
            )),
        VistaFeature("fishing", "Wilder adventures", "Fishing log",
            "Every catch, catalogued",
            "Photo the catch, let AI suggest the species, add weight and length, and pin the exact spot. Your personal fishing map builds itself.",
            "On-device ML Kit · Cloud optional", "🎣", interactive = listOf(
                Block.Hero("Got one? Snap it — species ID and spot are filled in automatically.", actionLabel = "Log this catch"),
                Block.Lens("fish", "Identify this fish…"),
                Block.Logbook("Catch details")
            )),
        VistaFeature("climb", "Wilder adventures", "Climb recorder",
            "Vertical, logged",
            "Records vertical gain, captures photo waypoints on the way up, and logs each pitch or route with grade and notes.",
            "Phone hardware", "🧗", interactive = listOf(
                Block.Hero("Start a trip at the trailhead — vertical gain tracks automatically.", actionLabel = "Log pitch / waypoint"),
                Block.Logbook("Route notes")
            )),
        VistaFeature("golf", "Wilder adventures", "Golf caddie",
            "Distances and club picks",
            "Drop the pin, get GPS distance from your ball, a club suggestion based on your yardages, and a per-hole score log.",
            "Phone hardware", "⛳", interactive = listOf(
                Block.Hero("Standing on the tee? Drop the pin and VISTA measures every shot.", actionLabel = "Drop pin here"),
                Block.Logbook("Hole scores")
            )),
        VistaFeature("ride", "Wilder adventures", "Ride coach",
            "Cadence, pace, and form tips",
            "For road and trail rides: live speed and distance from GPS, timed interval prompts, and on-demand AI form tips from your riding POV.",
            "On-device ML Kit · Cloud optional", "🚴", interactive = listOf(
                Block.Hero("Start a trip, then ride. Live stats appear on the Home screen.", actionLabel = "Open live stats"),
                Block.Lens("general", "Ask for a form check…"),
                Block.Logbook("Ride notes")
            )),
        VistaFeature("guard", "Wilder adventures", "Camp guard",
            "Overnight motion watch",
            "At night, arm the guard: the on-device detector watches your campsite through the glasses and alerts you (with an auto-captured photo) if something large moves nearby.",
            "On-device · ML Kit + motion", "🏕"),
        VistaFeature("campsweep", "Wilder adventures", "Camp sweep",
            "Leave nothing behind",
            "Before you break camp, scan the site: AI lists the gear it can see and reminds you of the usual left-behind suspects. Tick them off as you pack.",
            "On-device ML Kit · Cloud optional", "🧹", interactive = listOf(
                Block.Lens("camp", "Scan the campsite…")
            )),
        VistaFeature("broadcast", "Squad & sharing", "Live POV broadcast",
            "Share your view on local Wi-Fi",
            "Start a broadcast and anyone on the same Wi-Fi can watch your glasses' live point of view in their browser — no account, no cloud. Great for family following along from camp.",
            "Phone hardware", "📡", interactive = listOf(
                Block.Hero("Turn on broadcast in Settings, start a trip, then share the link shown below. Viewers open it on the same Wi-Fi network.", actionLabel = "Copy broadcast link")
            )),
        VistaFeature("squad", "Squad & sharing", "Squad map",
            "Where's everyone?",
            "Everyone's tracks in one place: record the group's routes on this device and view them together after the adventure. Export any track as GPX to share.",
            "Phone hardware", "👥", interactive = listOf(
                Block.Hero("Record each person's track on this device, then compare routes side by side.", actionLabel = "Export tracks (GPX)"),
                Block.Notes("Squad members…")
            )),

        VistaFeature("crash_sos", "Health & safety", "Crash SOS",
            "One-tap emergency beacon",
            "The manual side of the safety net: a big one-tap SOS button that texts your emergency contact your GPS location immediately — for when you can still reach your phone.",
            "Phone hardware", "🆘", "safety"),
        VistaFeature("vlog", "Fun & creative", "Auto vlog",
            "Your trip, edited itself",
            "After a trip, VISTA assembles your best moments, summit shots and wildlife captures into a finished MP4 vlog with title cards — ready to share.",
            "Phone hardware", "🎬", interactive = listOf(
                Block.Hero("Pick a finished trip and render a vlog from its moments and photos.", actionLabel = "Render vlog"),
                Block.Logbook("Rendered vlogs")
            )),
        VistaFeature("highlightreel", "Fun & creative", "Highlight reel",
            "Today's clips, auto-cut",
            "VISTA joins today's saved clips into one chronological highlight reel — straight cuts, no fluff. Clips from a different encoder are skipped rather than force-joined.",
            "Phone hardware", "🎞", "highlightreel"),
        VistaFeature("voice_journal", "Fun & creative", "Voice journal",
            "Talk through your day",
            "Long-form hands-free journaling: dictate as you hike and VISTA keeps a running, GPS-stamped transcript of your day.",
            "On-device · Gemini Nano", "📓", "journal/notes"),
        VistaFeature("treasure", "Fun & creative", "Audio treasure hunt",
            "GPS adventures for kids",
            "Hide a treasure: drop GPS waypoints with spoken audio clues. Young explorers follow the clues on the map and check in at each spot. The glasses read each clue aloud when they arrive.",
            "Phone hardware", "🗺", interactive = listOf(
                Block.Hero("Create a hunt: each waypoint gets a clue that plays when the hunter arrives.", actionLabel = "Drop waypoint here"),
                Block.Notes("Waypoint clues…"),
                Block.Logbook("Hunt log")
            )),

        VistaFeature("bookmarks", "Smarter AI", "Visual bookmarks",
            "Say 'remember this' anytime",
            "Say 'remember this' and VISTA saves the frame with an AI-written description. Search your visual memory later — 'the red cabin from Tuesday' just works.",
            "On-device ML Kit · Cloud optional", "🔖", interactive = listOf(
                Block.Hero("Say the words (or tap below) — the current frame is saved with an AI description.", actionLabel = "Remember this view"),
                Block.Lens("bookmarks", "Describe to remember…"),
                Block.Logbook("Bookmark notes")
            )),
        VistaFeature("person_id", "Smarter AI", "Person recognition",
            "Opt-in name tags for your crew",
            "Enroll family and crew faces once — on your phone only, never uploaded. When they walk into view, VISTA speaks their name quietly in your ear.",
            "On-device ML Kit · Cloud optional", "🙂", interactive = listOf(
                Block.Hero("Enrollment is 100% on-device and opt-in. Faces never leave your phone.", actionLabel = "Enroll a face"),
                Block.Notes("Enrolled people…"),
                Block.Lens("person", "Who is in view? (describes, never names)")
            )),
        VistaFeature("panorama", "Smarter AI", "Panorama describer",
            "One narrated scene summary",
            "Look around slowly for a few seconds; VISTA stitches the sweep into one narrated scene summary — setting, landmarks, mood.",
            "On-device ML Kit · Cloud optional", "🌅", "panorama"),
        VistaFeature("docscan", "Smarter AI", "Document scanner",
            "Receipts to PDFs, hands-free",
            "Frame a receipt, contract, or whiteboard: auto-cropped, OCR'd, and filed. Export any scan as PDF.",
            "On-device · ML Kit", "📄",
            interactive = listOf(
                Block.Lens("document", "Frame the document…"),
                Block.Logbook("Scanned documents")
            )),
        VistaFeature("captions", "Smarter AI", "Conversation captioning",
            "Live captions in your ear",
            "In a noisy bar or with hearing difficulty, VISTA transcribes nearby speech and speaks or shows the captions live.",
            "Phone hardware", "💬", interactive = listOf(
                Block.Hero("Start a captioning session — speech near you becomes readable text.", actionLabel = "Start captioning"),
                Block.Notes("Caption log")
            )),
        VistaFeature("offline_vlm", "Smarter AI", "Offline mini-VLM",
            "'What's that?' with zero signal",
            "A distilled on-device vision model answers basic 'what's that?' questions with no cell signal and no key — simpler than the cloud, but always there.",
            "On-device ML Kit · Cloud optional", "⚡", interactive = listOf(
                Block.Hero("No network? No problem. The on-device analyst answers basic questions offline.", actionLabel = "Ask offline"),
                Block.Lens("general", "Ask (offline)…")
            )),
        VistaFeature("hourly_recap", "Smarter AI", "Hourly recap",
            "What happened this hour?",
            "Ask anytime: VISTA summarizes the last hour from your feed — where you went, what you saw, the highlights.",
            "On-device · Gemini Nano", "⏰", interactive = listOf(
                Block.Hero("Summaries are generated from your recorded trip feed on this device.", actionLabel = "Recap the last hour"),
                Block.Logbook("Recaps")
            )),
        VistaFeature("anomaly", "Smarter AI", "Anomaly alerts",
            "'Your tire looks low'",
            "VISTA watches for the small wrong things: a low tire, an open gate, the stove left on — and pings you before they become big wrong things.",
            "Phone hardware", "⚠️", interactive = listOf(
                Block.Hero("Alerts fire from the on-device detector while a trip records.", actionLabel = "Arm anomaly watch")
            )),
        VistaFeature("verbosity", "Smarter AI", "Activity-aware verbosity",
            "Terse on the move, chatty at camp",
            "VISTA reads the room: short confirmations while you're driving or climbing, full stories when you're relaxing at camp. Tune the balance here.",
            "Phone hardware", "🎚", interactive = listOf(
                Block.Hero("Set how chatty VISTA is per activity. Defaults: terse while moving, chatty at camp.", actionLabel = "Use smart defaults"),
                Block.Notes("Verbosity preferences…")
            )),

        VistaFeature("findkeys", "Smarter AI", "Find my keys",
            "Where did you last see them?",
            "Describe a lost object; VISTA searches your captured photos with on-device vision and shows where it was last seen.",
            "On-device · ML Kit", "🔑", "findmykeys"),

        VistaFeature("trailmaps", "Wilder adventures", "Offline trail maps",
            "Rerouting with no signal",
            "Download trail maps for offline use. With no cell signal, VISTA still reroutes by voice from GPS alone.",
            "Phone hardware", "🧭", interactive = listOf(
                Block.Hero("Maps are cached on your phone — navigation works fully offline.", actionLabel = "Download region"),
                Block.Logbook("Saved routes")
            )),
        VistaFeature("goldenhour", "Wilder adventures", "Golden-hour alarm",
            "Never miss the light",
            "Fires from your GPS position — wake up or wrap up right as the light turns golden. Includes a live lux light meter.",
            "Phone hardware", "🌇", "goldenhour"),
        VistaFeature("surftide", "Wilder adventures", "Surf & tide briefing",
            "Spoken conditions at the beach",
            "Arrive at the beach, get a spoken briefing: swell, wind, crowd, and whether it looks worth paddling out. (Check official tide charts for times.)",
            "On-device ML Kit · Cloud optional", "🏄", interactive = listOf(
                Block.Lens("tide", "Point at the ocean…")
            )),
        VistaFeature("terrainrisk", "Wilder adventures", "Backcountry terrain risk",
            "Slope-angle awareness",
            "Slope-angle readout from barometer + GPS for avalanche awareness on backcountry tours. An aid to judgment — never a substitute for training.",
            "Phone hardware", "🥾", interactive = listOf(
                Block.Hero("Calibrate at the trailhead; readings update as you climb.", actionLabel = "Start terrain watch"),
                Block.Logbook("Risk checks")
            )),
        VistaFeature("fishregs", "Wilder adventures", "Fish ID + regs",
            "Species and legal size",
            "Photo the catch: AI suggests the species and checks legal size and bag limits for your region.",
            "On-device ML Kit · Cloud optional", "🐟", interactive = listOf(
                Block.Lens("fish", "Identify this fish…"),
                Block.Logbook("Catches (with regs)")
            )),
        VistaFeature("campscorer", "Wilder adventures", "Campsite scorer",
            "AI grades your tent spot",
            "Pan across the ground: AI grades flatness, drainage, and hazards, scoring each candidate tent spot out of 10.",
            "On-device ML Kit · Cloud optional", "⛺", interactive = listOf(
                Block.Lens("campground", "Pan across the ground…")
            )),
        VistaFeature("meteor", "Wilder adventures", "Meteor shower alerts",
            "Pinged on peak nights",
            "VISTA knows the shower calendar and pings you for your exact location on peak nights — with the best viewing direction.",
            "Phone hardware", "☄️", interactive = listOf(
                Block.Hero("Alerts use your GPS — no setup beyond granting location.", actionLabel = "Arm meteor alerts")
            )),
        VistaFeature("parkpass", "Wilder adventures", "Park pass reminder",
            "Geofence nudge at the gate",
            "A geofence nudge as you approach national park gates — so the pass is on the dash before the ranger asks.",
            "Phone hardware", "🎫", interactive = listOf(
                Block.Hero("Add your passes; VISTA nudges you at park boundaries.", actionLabel = "Add a park pass"),
                Block.Notes("My passes…")
            )),
        VistaFeature("forage", "Wilder adventures", "Foraging ID",
            "Edible vs. toxic — carefully",
            "Plant and fungus calls with strong safety warnings. When in doubt, VISTA says DO NOT EAT — and means it.",
            "On-device ML Kit · Cloud optional", "🌿", interactive = listOf(
                Block.Lens("forage", "Point at the plant…")
            )),
        VistaFeature("summitplan", "Wilder adventures", "Summit planner",
            "Wake time + route briefing",
            "Planning a sunrise bid? VISTA computes your wake time from the route and gives a spoken briefing: distance, gain, turnaround time.",
            "Phone hardware", "🗓", interactive = listOf(
                Block.Hero("Tell VISTA the peak and your pace; it plans the morning.", actionLabel = "Plan a summit bid"),
                Block.Logbook("Summit plans")
            )),

        VistaFeature("timelines", "Squad & sharing", "Shared trip timelines",
            "Everyone's POV, one film",
            "Merge everyone's footage into one chronological trip film — every angle of the same moment, in order.",
            "Phone hardware", "🕰", interactive = listOf(
                Block.Hero("Import clips from your crew; VISTA syncs them by timestamp.", actionLabel = "Build shared timeline"),
                Block.Notes("Contributors…")
            )),
        VistaFeature("povpeek", "Squad & sharing", "Live location + POV peek",
            "Family can glance along",
            "Trusted family sees where you are and can glance through your eyes — with a clear on-screen indicator whenever someone's peeking.",
            "Phone hardware", "📍", interactive = listOf(
                Block.Hero("Sharing is opt-in per trip, and the glasses always show when a peek is live.", actionLabel = "Manage trusted viewers"),
                Block.Notes("Trusted viewers…")
            )),
        VistaFeature("sendsee", "Squad & sharing", "Send what I see",
            "One phrase, one text",
            "Capture the current view and send it to any app — or straight to a text thread. No fumbling with the phone.",
            "Phone hardware", "📤", "sendwhatisee"),
        VistaFeature("pushtotalk", "Squad & sharing", "Group push-to-talk",
            "Voice channel for the crew",
            "A voice channel for the whole crew over data — push to talk from the glasses, hear everyone in your ear.",
            "Phone hardware", "📻", interactive = listOf(
                Block.Hero("Create a channel and invite the crew — works over any data connection.", actionLabel = "Start a channel"),
                Block.Notes("Crew channel…")
            )),
        VistaFeature("reactions", "Squad & sharing", "Live reactions",
            "Friends react on your broadcast",
            "Friends watching your broadcast drop text reactions that float over your view — the crowd goes with you.",
            "Phone hardware", "❤️", interactive = listOf(
                Block.Hero("Reactions appear on your broadcast page in real time.", actionLabel = "Open broadcast"),
                Block.Notes("Recent reactions…")
            )),
        VistaFeature("leaderboard", "Squad & sharing", "Trip leaderboard",
            "Miles, peaks, wildlife — ranked",
            "Miles hiked, peaks bagged, wildlife spotted — ranked across your squad, all from recorded trips.",
            "Phone hardware", "🏆", interactive = listOf(
                Block.Hero("Rankings build automatically from your trip history.", actionLabel = "View standings"),
                Block.Notes("Squad members…")
            )),
        VistaFeature("guestmode", "Squad & sharing", "Guest mode",
            "Lend the glasses safely",
            "Hand the glasses to a friend: limited features, no access to your data, your keys, or your contacts.",
            "Phone hardware", "🔒", interactive = listOf(
                Block.Hero("Guest mode locks AI keys, contacts, and your journal. One tap to exit.", actionLabel = "Enter guest mode")
            )),

        VistaFeature("hydration", "Health & safety", "Hydration/heat coach",
            "Drink before you're thirsty",
            "Heat + exertion estimates from your pace and the sun — with drink and rest reminders before you bonk.",
            "Phone hardware", "💧", interactive = listOf(
                Block.Hero("Reminders adapt to heat and effort — set your baseline.", actionLabel = "Start coaching"),
                Block.Logbook("Hydration log")
            )),
        VistaFeature("uv", "Health & safety", "UV exposure tracker",
            "Know your sun dose",
            "Camera light metering plus time in the sun builds your daily UV picture — with a nudge before you burn.",
            "Phone hardware", "☀️", interactive = listOf(
                Block.Hero("Tracking starts automatically on sunny trips.", actionLabel = "View today's exposure"),
                Block.Logbook("Sun sessions")
            )),
        VistaFeature("formcoach", "Health & safety", "Workout form coach",
            "AI watches your reps",
            "Prop the phone or set the glasses to watch: AI checks your form rep by rep and calls out corrections.",
            "On-device ML Kit · Cloud optional", "🏋", interactive = listOf(
                Block.Lens("form", "Show me your setup…")
            )),
        VistaFeature("meds", "Health & safety", "Medication confirm",
            "'Show me the bottle'",
            "Hold up the bottle: VISTA reads the label aloud so you can confirm it's the right med and dose. Transcription only — never advice.",
            "On-device ML Kit · Cloud optional", "💊", interactive = listOf(
                Block.Lens("meds", "Show me the bottle…")
            )),
        VistaFeature("allergen", "Health & safety", "Allergen scan",
            "Menus checked against your list",
            "Point at a menu or label: ingredients are checked against your allergy list and flagged before you order.",
            "On-device ML Kit · Cloud optional", "🚫", interactive = listOf(
                Block.Lens("allergen", "Point at the menu or label…"),
                Block.Notes("My allergy list…")
            )),
        VistaFeature("icecard", "Health & safety", "ICE card",
            "Emergency info, instantly",
            "After a crash trigger, your emergency info appears on the phone's lock screen for first responders.",
            "Phone hardware", "🪪", interactive = listOf(
                Block.Hero("Set it once — responders see it when it matters.", actionLabel = "Set up ICE card"),
                Block.Notes("Emergency info…")
            )),
        VistaFeature("airquality", "Health & safety", "Air quality alert",
            "Smoke before you smell it",
            "Camera haze detection plus local data warns you about wildfire smoke drifting into your area.",
            "On-device ML Kit · Cloud optional", "🌫", interactive = listOf(
                Block.Lens("air", "Point at the horizon…"),
                Block.Hero("Alerts fire automatically when haze is detected on trip.", actionLabel = "Arm air watch")
            )),

        VistaFeature("scribe", "Everyday genius", "Meeting scribe",
            "Records, transcribes, summarizes",
            "With everyone's consent, VISTA records, transcribes, and summarizes — action items included.",
            "On-device · Gemini Nano", "📝", interactive = listOf(
                Block.Hero("Consent first: VISTA announces recording to the room.", actionLabel = "Start scribing"),
                Block.Logbook("Meeting notes")
            )),
        VistaFeature("whiteboard", "Everyday genius", "Whiteboard capture",
            "Auto-straightened and filed",
            "Snap the whiteboard: perspective-corrected, transcribed, and filed with your notes.",
            "On-device · ML Kit", "🖊", interactive = listOf(
                Block.Lens("whiteboard", "Frame the whiteboard…"),
                Block.Logbook("Captured boards")
            )),
        VistaFeature("timers", "Everyday genius", "Hands-free timers",
            "'20 minutes,' done",
            "Say '20 minutes' — VISTA counts down with spoken progress. Multiple timers, all hands-free.",
            "Phone hardware", "⏱", interactive = listOf(
                Block.Hero("Timers run in the background and announce themselves.", actionLabel = "Start a timer"),
                Block.Notes("Active timers…")
            )),
        VistaFeature("shopping", "Everyday genius", "Shopping list builder",
            "'Add milk,' hands-free",
            "See the empty carton, say 'add milk' — it's on the list. Read the list back at the store.",
            "Phone hardware", "🛒", interactive = listOf(
                Block.Hero("The list lives on your phone and syncs to your next trip out.", actionLabel = "Read my list"),
                Block.Notes("Shopping list…")
            )),
        VistaFeature("calendar", "Everyday genius", "Calendar briefing",
            "'What's next?' — spoken",
            "Ask 'what's next?' — your agenda spoken aloud, with travel time from your current GPS.",
            "On-device · Gemini Nano", "📅", interactive = listOf(
                Block.Hero("Connect your calendar once; briefings are hands-free after that.", actionLabel = "Brief me"),
                Block.Notes("Today's agenda…")
            )),
        VistaFeature("outfit", "Everyday genius", "Outfit check",
            "Honest AI opinion",
            "Step back, ask — VISTA gives a direct, kind verdict on whether it matches, with one tweak if not.",
            "On-device ML Kit · Cloud optional", "👕", interactive = listOf(
                Block.Lens("outfit", "Step back and ask…")
            )),
        VistaFeature("plantdoc", "Everyday genius", "Plant doctor",
            "Watering and disease advice",
            "Point at a struggling plant: identification plus watering and disease advice.",
            "On-device ML Kit · Cloud optional", "🪴", interactive = listOf(
                Block.Lens("plant", "Point at the plant…")
            )),
        VistaFeature("cooking", "Everyday genius", "Cooking coach",
            "Next steps, called out",
            "VISTA watches you cook: calls out next steps, runs timers, and flags safety issues.",
            "On-device ML Kit · Cloud optional", "🍳", interactive = listOf(
                Block.Lens("cooking", "Show me the stove…")
            )),
        VistaFeature("dashlight", "Everyday genius", "Dashboard explainer",
            "'What's that light?'",
            "Point at the dash: every warning light explained in plain language, with the one action to take.",
            "On-device ML Kit · Cloud optional", "🚗", interactive = listOf(
                Block.Lens("dashboard", "Point at the warning light…")
            )),

        VistaFeature("beatsync", "Fun & creative", "Beat-synced videos",
            "Clips cut to your music",
            "Pick a track: your trip clips auto-cut to the beat into a finished edit.", "Phone hardware", "🎵", interactive = listOf(
                Block.Hero("Choose a finished trip and a track — VISTA cuts to the beat.", actionLabel = "Make a beat-sync edit"),
                Block.Logbook("Rendered edits")
            )),
        VistaFeature("timelapse", "Fun & creative", "Multi-day time-lapse",
            "Expeditions, compressed",
            "A whole expedition compressed into one sweeping clip — days of sky, camp, and trail in a minute.",
            "Phone hardware", "⏳", interactive = listOf(
                Block.Hero("Time-lapses render from your interval shots and trip footage.", actionLabel = "Render time-lapse"),
                Block.Logbook("Time-lapses")
            )),
        VistaFeature("director", "Fun & creative", "Director mode",
            "AI shot suggestions",
            "Frame a shot, ask — VISTA suggests the move: 'get low, put the peak left.' Your personal cinematographer.",
            "On-device ML Kit · Cloud optional", "🎥", interactive = listOf(
                Block.Lens("director", "Frame a shot and ask…")
            )),
        VistaFeature("gifmaker", "Fun & creative", "GIF/meme maker",
            "Instant clips from your day",
            "Turn any moment into a shareable GIF or meme in seconds — captioned, looped, ready to send.",
            "Phone hardware", "🖼", interactive = listOf(
                Block.Hero("Pick a moment from your trip feed to GIF-ify.", actionLabel = "Make a GIF"),
                Block.Logbook("GIFs")
            )),
        VistaFeature("voices", "Fun & creative", "Narrator voices",
            "Vlog voiceover, your style",
            "Your vlog narrated in the style you pick — documentary, hype, deadpan. Text in, voiceover out.",
            "Phone hardware", "🎤", interactive = listOf(
                Block.Hero("Type or dictate the script; VISTA voices it over your footage.", actionLabel = "Narrate my vlog"),
                Block.Notes("Voice styles…")
            )),
        VistaFeature("wearos", "Fun & creative", "Wear OS companion",
            "Controls on your wrist",
            "Glanceable trip controls and alerts on your Wear OS watch — start/stop, SOS, and moment pings.",
            "Phone hardware", "⌚", interactive = listOf(
                Block.Hero("Pair your watch once; key controls mirror to your wrist.", actionLabel = "Pair watch")
            )),
        VistaFeature(
            "comedy_caption", "Fun & creative", "Funny Caption",
            "AI roasts your view",
            "AI comedy commentary on whatever your glasses see — scene roasts plus clearly-labeled FICTIONAL imagined dialogue for people and pets, read aloud in the voice style you pick.",
            "On-device ML Kit · Cloud optional", "😂", "comedy",
            interactive = listOf(
                Block.Hero(
                    "On-demand roasts (\"roast this view\") or continuous riff mode. Imagined dialogue is always labeled FICTIONAL — invented for laughs, never what anyone actually said.",
                    actionLabel = "Start riffing"
                ),
                Block.Lens("comedy", "Roast this view, or flip on riff mode"),
                Block.Notes("Voice styles: Deadpan narrator · Movie-trailer voice · Sarcastic best friend, all rendered on-device.")
            )
        ),
        VistaFeature(
            "slowmo", "Fun & creative", "AI slow motion",
            "Buttery 2x slow-mo, on-device",
            "RIFE neural frame interpolation synthesizes the in-between frames for smooth 2x slow motion — real motion interpolation, not duplicated frames. Runs fully on-device (NNAPI/CPU); the ~22 MB model downloads once, SHA-256 verified.",
            "On-device · RIFE (ONNX)", "🐌", "highlightreel",
            interactive = listOf(
                Block.Hero(
                    "Pick the latest clip and get a 2x slow-motion version. Output is video-only (muted) — slow motion with original-speed audio would sound wrong.",
                    actionLabel = "Slow-mo the latest clip"
                )
            )
        ),
        VistaFeature(
            "recipefinder", "Smarter AI", "AI recipe finder",
            "What's for dinner from this fridge?",
            "Frame your fridge or pantry: VISTA lists what it can see and invents meals from only those ingredients — plus one staple to buy.",
            "On-device ML Kit · Cloud optional", "🍳",
            interactive = listOf(Block.Lens("recipe", "Show me the fridge…"))
        ),
        VistaFeature(
            "livetranslate", "Smarter AI", "Live translate",
            "Type it, hear it, in 5 languages",
            "Offline phrasebook for the 24 most-needed travel lines, and full Gemini-powered translation with tap-to-speak when you save a key.",
            "On-device ML Kit · Cloud optional", "🌐", "translate",
            interactive = listOf(Block.Hero("Translate anything — offline for essentials, cloud for everything else.", actionLabel = "Open translator"))
        ),
        VistaFeature(
            "morningbrief", "Smarter AI", "Morning briefing",
            "Your day, briefed",
            "Greeting, trail-readiness score, today's golden-hour windows, a proactive suggestion from your habits, and your archive at a glance — all computed on-device.",
            "Phone hardware", "🌅", "morningbrief",
            interactive = listOf(Block.Hero("Your personalized briefing is ready every morning.", actionLabel = "Read my briefing"))
        ),
        VistaFeature(
            "smartreminders", "Everyday genius", "Smart reminders",
            "Nudges that respect your flow",
            "\"Remind me in 20 minutes\" — time-based nudges delivered as notifications, even with the app closed. Set them here or by voice.",
            "Phone hardware", "⏰", "reminders",
            interactive = listOf(Block.Hero("Reminders fire as notifications via the system alarm.", actionLabel = "Set a reminder"))
        ),
        VistaFeature(
            "voicememos", "Everyday genius", "Voice memos",
            "Think out loud, keep it forever",
            "Record trail thoughts hands-free, play them back, and get an AI transcription + summary with your Gemini key. Recordings never leave the phone.",
            "Phone hardware", "🎙", "voicememo",
            interactive = listOf(Block.Hero("Hands-free journaling: talk, and VISTA keeps it.", actionLabel = "Record a memo"))
        ),
        VistaFeature(
            "parkedcar", "Everyday genius", "Parked car",
            "Never lose the car at the trailhead",
            "One tap saves exactly where you parked; one tap navigates you back. The trailhead problem, solved.",
            "Phone hardware", "🚗", "parkedcar",
            interactive = listOf(Block.Hero("Park, tap, hike. VISTA remembers the spot.", actionLabel = "Save parking spot"))
        ),
        VistaFeature(
            "phrasebook", "Everyday genius", "Travel phrasebook",
            "5 languages, zero signal needed",
            "Greetings, directions, food and emergency phrases in Spanish, French, German and Japanese — tap any phrase to hear it spoken. Fully offline.",
            "Phone hardware", "🗣", "phrasebook",
            interactive = listOf(Block.Hero("Essential phrases, spoken aloud, no network required.", actionLabel = "Open phrasebook"))
        ),
        VistaFeature(
            "packing", "Everyday genius", "Packing list generator",
            "Expert checklists per trip",
            "Pick hiking, camping, beach, travel or photo: VISTA builds the checklist, you tick items off. Progress is saved on-device.",
            "Phone hardware", "🎒", "packing",
            interactive = listOf(Block.Hero("Never forget the headlamp again.", actionLabel = "Build my list"))
        ),
        VistaFeature(
            "lightplanner", "Wilder adventures", "Photo light planner",
            "Golden hour, on schedule",
            "Today's full sun schedule — blue hour, golden hour, solar noon — for your home base, plus a \"should you shoot now?\" verdict.",
            "Phone hardware", "📸", "lightplanner",
            interactive = listOf(Block.Hero("Set your home base once; every shoot is planned.", actionLabel = "Plan today's light"))
        ),
        VistaFeature(
            "starparty", "Wilder adventures", "Star party mode",
            "Meteor countdown + sky ID",
            "A live countdown to the next meteor-shower peak, the full 2026–2027 shower calendar, and one-tap night-sky identification.",
            "On-device ML Kit · Cloud optional", "☄️", "starparty",
            interactive = listOf(Block.Hero("The next shower peak is closer than you think.", actionLabel = "Open star party"))
        ),
        VistaFeature(
            "compass", "Wilder adventures", "Compass",
            "Big, readable, trail-ready",
            "A proper compass from the rotation sensor: big heading, cardinal readout, smooth needle. Built for trail use.",
            "Phone hardware", "🧭", "compass",
            interactive = listOf(Block.Hero("Hold flat, point the top where you're headed.", actionLabel = "Open compass"))
        ),
        VistaFeature(
            "soundmeter", "Wilder adventures", "Sound meter",
            "How loud is it, really?",
            "Live decibel readout from the phone mic — campsite quiet hours, concerts, workshop checks. Nothing is recorded.",
            "Phone hardware", "🔊", "soundmeter",
            interactive = listOf(Block.Hero("Point the mic at the noise.", actionLabel = "Start the meter"))
        ),
        VistaFeature(
            "privateshare", "Squad & sharing", "Private share",
            "Blur faces before you post",
            "Sharing a group shot? VISTA finds every face on-device with ML Kit and blurs them before the photo leaves your phone.",
            "On-device · ML Kit faces", "🫣", "sendwhatisee",
            interactive = listOf(Block.Hero("Share the moment, protect the people in it.", actionLabel = "Share privately"))
        ),
        VistaFeature(
            "firstaidcards", "Health & safety", "First-aid quick cards",
            "Offline emergency reference",
            "CPR, choking, severe bleeding, burns, sprains — step-by-step cards that work with zero signal. Informational only; call emergency services first.",
            "Phone hardware", "🩹", "firstaid",
            interactive = listOf(Block.Hero("Know the steps before you need them.", actionLabel = "Open quick cards"))
        ),
        VistaFeature(
            "sosphoto", "Health & safety", "SOS with photo",
            "Emergency text + your last photo",
            "The SOS beacon now attaches your latest captured photo as shareable evidence alongside the GPS text to your emergency contact.",
            "Phone hardware", "🆘", "safety",
            interactive = listOf(Block.Hero("One tap: GPS text plus your last photo, ready to send.", actionLabel = "Open safety"))
        ),
        VistaFeature(
            "posturecheck", "Health & safety", "Desk posture check",
            "One kind correction",
            "Frame yourself at the desk: VISTA checks head, shoulders and back and gives one specific, kind correction — or confirms good posture.",
            "On-device ML Kit · Cloud optional", "🪑",
            interactive = listOf(Block.Lens("posture", "Show me your posture…"))
        ),
        VistaFeature(
            "kidsmode", "Fun & creative", "Kids mode",
            "Giant buttons for little explorers",
            "Four huge buttons — Ask AI, Funny Caption, Treasure Hunt, Search — built for young explorers. Tap back to leave.",
            "Phone hardware", "🧒", "kidsmode",
            interactive = listOf(Block.Hero("The whole app, simplified to four giant buttons.", actionLabel = "Enter kids mode"))
        ),
        VistaFeature(
            "onthisday", "Fun & creative", "On this day",
            "Your memories, time-traveled",
            "Moments and photos captured on today's date in years past, resurfaced from your on-device semantic index. Pure nostalgia, zero cloud.",
            "On-device · EmbeddingGemma 2", "🕰", "onthisday",
            interactive = listOf(Block.Hero("Your own time machine, powered by your archive.", actionLabel = "Look back"))
        ),
        VistaFeature(
            "tripstory", "Fun & creative", "Trip story export",
            "Your adventure as a web page",
            "Turn any trip into a beautiful self-contained HTML story — photos, moments, notes and an AI-written title — ready to share anywhere.",
            "Phone hardware", "📖", "journal/moments",
            interactive = listOf(Block.Hero("Pick a trip in the Journal and export its story.", actionLabel = "Open journal"))
        ),
        VistaFeature(
            "gestureshortcuts", "Smarter AI", "Gesture shortcuts",
            "Thumbs-up takes a photo",
            "Teach VISTA what your gestures mean: thumbs-up captures a photo, open palm starts a voice note, victory saves a bookmark. On-device, instant.",
            "On-device · MediaPipe Tasks", "🤙", "gesture",
            interactive = listOf(Block.Hero("Map each gesture to an action — then just show your hand.", actionLabel = "Set up shortcuts"))
        ),
    )


    /**
     * Finds an entry by a linear scan from the front and returns the first whose id equals the
     * argument exactly, or null if none does. The comparison is case-sensitive, so "POV" does not
     * find "pov". If two entries ever shared an id, the later one could never be reached here.
     * Callers must handle the null result for unknown or mistyped ids.
     */
    fun byId(id: String) = all.firstOrNull { it.id == id }
    /**
     * Returns every entry whose category equals the argument exactly, in the order they appear in
     * the full list. The match is case-sensitive and has no trimming, so "smarter ai" or "Smarter
     * AI " returns an empty list, not an error. A category with no entries also yields an empty
     * list.
     */
    fun byCategory(cat: String) = all.filter { it.category == cat }

    /** Features whose title, tagline, description and category contain every word of [q]; a blank query returns all. */
    fun search(q: String): List<VistaFeature> {
        // The query is trimmed and lowercased before use; lowercase() in Kotlin is
        // locale-invariant, so the result does not depend on the device language. Trimming first
        // means the split below never produces an empty leading or trailing word.
        val s = q.trim().lowercase()
        // An empty or all-whitespace query short-circuits to the full list itself, not a filtered
        // copy, so a cleared search box shows every feature in catalog order.
        if (s.isEmpty()) return all
        val words = s.split(Regex("\\s+"))
        // Keeps the catalog order and tests each entry on its own. The text searched is only the
        // title, tagline, description and category joined with spaces and lowercased, so words
        // that appear only in other constructor arguments do not match.
        return all.filter { f ->
            val hay = "${f.title} ${f.tagline} ${f.description} ${f.category}".lowercase()
            // An entry matches only if every query word appears somewhere in the joined text, and
            // each word is a plain substring test, not a whole-word one. Thus "sky" matches
            // "night-sky" and "ai" matches inside "trail". The word order in the query does not
            // matter. For the words "night" and "sky", both the nightsky entry ("Night sky ID")
            // and the starparty entry (whose description contains "night-sky") pass. Because the
            // joined text includes the separating spaces, a query word can also match across the
            // end of one field and the start of the next.
            words.all { it in hay }
        }
    }
}
