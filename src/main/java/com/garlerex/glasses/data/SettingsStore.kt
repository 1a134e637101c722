/*
 * Keeps the app's settings in one private SharedPreferences file, with a typed getter and setter
 * for each value. Each getter returns a fixed default when its key has never been written. Every
 * setter writes through apply(): the in-memory value changes at once and the disk write happens in
 * the background. A few setters change the value before storing it: the SOS countdown, narrator
 * interval and font scale are clamped, and the user name and home location are trimmed.
 * geminiModel() maps old model slugs to current ones on each read, and the methods can be called
 * in any order.
 */
package com.garlerex.glasses.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent app settings backed by a private SharedPreferences file.
 */
class SettingsStore(context: Context) {
    /**
     * Every instance opened with this file name in the same process reads and writes the same
     * stored values.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("vista_settings", Context.MODE_PRIVATE)

    /** Stored Gemini API key, or null when unset or blank. */
    fun geminiApiKey(): String? = prefs.getString(KEY_GEMINI, null)?.takeIf { it.isNotBlank() }

    /**
     * The value is stored as given, but a blank key reads back as null, so setGeminiApiKey("  ")
     * makes geminiApiKey() return null.
     */
    fun setGeminiApiKey(v: String) {
        prefs.edit().putString(KEY_GEMINI, v).apply()
    }

    /** Stored MUSE API key, or null when unset or blank. */
    fun museApiKey(): String? = prefs.getString(KEY_MUSE, null)?.takeIf { it.isNotBlank() }

    /**
     * Blank values read back as null through museApiKey(), the same as the Gemini key.
     */
    fun setMuseApiKey(v: String) {
        prefs.edit().putString(KEY_MUSE, v).apply()
    }

    /**
     * Vision backend selection.
     *   - [PROVIDER_GEMINI]
     *   - [PROVIDER_MUSE]
     *   - [PROVIDER_AUTO] — default.
     */
    fun visionProvider(): String =
        prefs.getString(KEY_VISION_PROVIDER, PROVIDER_AUTO) ?: PROVIDER_AUTO

    /**
     * Any string is accepted, and visionProvider() returns an unrecognised value exactly as it was
     * stored.
     */
    fun setVisionProvider(v: String) {
        prefs.edit().putString(KEY_VISION_PROVIDER, v).apply()
    }

    /** Selected Gemini model slug. */
    fun geminiModel(): String {
        // The stored value is never rewritten. The remap runs on every read: "gemini-2.5-pro"
        // returns GEMINI_MODEL_FLAGSHIP, an unset key returns GEMINI_MODEL_FLASH_LITE, and a slug
        // that is not in the map is returned unchanged.
        val raw = prefs.getString(KEY_GEMINI_MODEL, GEMINI_MODEL_FLASH_LITE)
            ?: GEMINI_MODEL_FLASH_LITE
        // Map legacy model slugs to their current replacement.
        return LEGACY_GEMINI_MODELS[raw] ?: raw
    }

    /**
     * The raw slug is stored, so a legacy slug written here is still remapped when geminiModel()
     * reads it.
     */
    fun setGeminiModel(v: String) {
        prefs.edit().putString(KEY_GEMINI_MODEL, v).apply()
    }

    /** Camera source. Values: "glasses" (default) or "phone". */
    fun cameraSource(): String =
        prefs.getString(KEY_CAMERA_SOURCE, SOURCE_GLASSES) ?: SOURCE_GLASSES

    /**
     * Expected values are SOURCE_GLASSES or SOURCE_PHONE, and nothing here checks them.
     */
    fun setCameraSource(v: String) {
        prefs.edit().putString(KEY_CAMERA_SOURCE, v).apply()
    }

    // ── Safety / SOS ─────────────────────────────────────────────────────

    fun emergencyName(): String = prefs.getString(KEY_EC_NAME, "") ?: ""
    /**
     * An unset name or phone reads as an empty string, never null.
     */
    fun emergencyPhone(): String = prefs.getString(KEY_EC_PHONE, "") ?: ""

    /**
     * Both keys go through one editor, so name and phone are applied together in a single apply().
     */
    fun setEmergencyContact(name: String, phone: String) {
        prefs.edit().putString(KEY_EC_NAME, name).putString(KEY_EC_PHONE, phone).apply()
    }

    fun safetyArmed(): Boolean = prefs.getBoolean(KEY_SAFETY_ARMED, false)

    fun setSafetyArmed(v: Boolean) {
        prefs.edit().putBoolean(KEY_SAFETY_ARMED, v).apply()
    }

    /** SOS countdown in seconds. Bounded at 5–60. */
    fun sosCountdownSec(): Int = prefs.getInt(KEY_SOS_COUNTDOWN, 20)

    /**
     * Only the setter clamps: 3 is stored as 5 and 90 as 60. The default of 20 returned for an
     * unset key lies inside that range.
     */
    fun setSosCountdownSec(v: Int) {
        prefs.edit().putInt(KEY_SOS_COUNTDOWN, v.coerceIn(5, 60)).apply()
    }

    // ── Interval shot ────────────────────────────────────────────────────

    /** 0 = off, else seconds between automatic captures. Default off. */
    fun intervalShotSec(): Int = prefs.getInt(KEY_INTERVAL, 0)

    /**
     * 0 means off, and the value is stored without clamping.
     */
    fun setIntervalShotSec(v: Int) {
        prefs.edit().putInt(KEY_INTERVAL, v).apply()
    }

    // ── LAN broadcast ───────────────────────────────────────────────────

    /** Port the LAN broadcaster binds to. */
    fun broadcastPort(): Int = prefs.getInt(KEY_BCAST_PORT, 8080)

    /** Whether the LAN broadcast is enabled. Default off. */
    fun broadcastOn(): Boolean = prefs.getBoolean(KEY_BCAST_ON, false)

    /**
     * broadcastPort() has no setter here, so it returns 8080 unless the key was written by other
     * means.
     */
    fun setBroadcastOn(v: Boolean) {
        prefs.edit().putBoolean(KEY_BCAST_ON, v).apply()
    }

    // ── Narrator ─────────────────────────────────────────────────────────

    /** Minutes between narrator observations. Bounded at 5–120. */
    fun narratorIntervalMin(): Int = prefs.getInt(KEY_NARRATOR_MIN, 15)

    /**
     * Clamped before storing, so 200 becomes 120 and 2 becomes 5. An unset key reads as 15.
     */
    fun setNarratorIntervalMin(v: Int) {
        prefs.edit().putInt(KEY_NARRATOR_MIN, v.coerceIn(5, 120)).apply()
    }

    /** Master gate for the narrator. Defaults to off. */
    fun narratorOn(): Boolean = prefs.getBoolean(KEY_NARRATOR_ON, false)

    fun setNarratorOn(v: Boolean) {
        prefs.edit().putBoolean(KEY_NARRATOR_ON, v).apply()
    }

    /** Name of the last-picked narrator style. */
    fun comedyVoiceStyle(): String = prefs.getString(KEY_COMEDY_STYLE, "DEADPAN") ?: "DEADPAN"

    /**
     * Stored as a free string, and an unset key reads as "DEADPAN".
     */
    fun setComedyVoiceStyle(v: String) {
        prefs.edit().putString(KEY_COMEDY_STYLE, v).apply()
    }

    /** When true, synthesize speech via cloud TTS. Default off. */
    fun cloudTts(): Boolean = prefs.getBoolean(KEY_CLOUD_TTS, false)

    fun setCloudTts(v: Boolean) {
        prefs.edit().putBoolean(KEY_CLOUD_TTS, v).apply()
    }

    /** When true, semantic embedding refresh may use cellular. Default off. */
    fun semanticAllowCellular(): Boolean = prefs.getBoolean(KEY_SEMANTIC_CELL, false)

    fun setSemanticAllowCellular(v: Boolean) {
        prefs.edit().putBoolean(KEY_SEMANTIC_CELL, v).apply()
    }

    // ── Comfort & Access ────────────────────────────────────────────────

    /** Dark theme toggle. Default off. */
    fun darkMode(): Boolean = prefs.getBoolean(KEY_DARK, false)

    fun setDarkMode(v: Boolean) {
        prefs.edit().putBoolean(KEY_DARK, v).apply()
    }

    /** Font scale multiplier (0.9 ↔ 1.3). */
    fun fontScale(): Float = prefs.getFloat(KEY_FONT, 1.0f)

    /**
     * Clamped before storing, so 1.5 becomes 1.3 and 0.5 becomes 0.9. An unset key reads as 1.0.
     */
    fun setFontScale(v: Float) {
        prefs.edit().putFloat(KEY_FONT, v.coerceIn(0.9f, 1.3f)).apply()
    }

    /** Haptic feedback globally on/off. */
    fun haptics(): Boolean = prefs.getBoolean(KEY_HAPTIC, true)

    /**
     * Unlike the other toggles in this class, haptics default to true when the key is unset.
     */
    fun setHaptics(v: Boolean) {
        prefs.edit().putBoolean(KEY_HAPTIC, v).apply()
    }

    fun highContrast(): Boolean = prefs.getBoolean(KEY_HC, false)

    fun setHighContrast(v: Boolean) {
        prefs.edit().putBoolean(KEY_HC, v).apply()
    }

    /**
     * An unset key reads as "auto".
     */
    fun responseLanguage(): String = prefs.getString(KEY_LANG, "auto") ?: "auto"

    fun setResponseLanguage(v: String) {
        prefs.edit().putString(KEY_LANG, v).apply()
    }

    /** Optional display name; stored trimmed. */
    fun userName(): String = prefs.getString(KEY_NAME, "") ?: ""

    /**
     * Surrounding whitespace is removed before storing, so " name " is saved as "name".
     */
    fun setUserName(v: String) {
        prefs.edit().putString(KEY_NAME, v.trim()).apply()
    }

    // ── Gesture Shortcuts ───────────────────────────────────────────────
    fun gestureShortcuts(): String = prefs.getString(KEY_GESTURE_MAP, "{}") ?: "{}"

    /**
     * The JSON is neither parsed nor checked here, and an unset key reads back as "{}".
     */
    fun setGestureShortcuts(json: String) {
        prefs.edit().putString(KEY_GESTURE_MAP, json).apply()
    }

    // ── Collapsed Categories ────────────────────────────────────────────
    fun collapsedCategories(): String = prefs.getString(KEY_COLLAPSED, "") ?: ""

    /**
     * Stored as an opaque string whose format is left to the caller. An unset key reads as empty.
     */
    fun setCollapsedCategories(v: String) {
        prefs.edit().putString(KEY_COLLAPSED, v).apply()
    }

    // ── Locations ───────────────────────────────────────────────────────
    fun homeLatLng(): String = prefs.getString(KEY_HOME_LATLNG, "") ?: ""

    /**
     * Trimmed before storing, and the coordinate text is not parsed here.
     */
    fun setHomeLatLng(v: String) {
        prefs.edit().putString(KEY_HOME_LATLNG, v.trim()).apply()
    }

    fun parkedSpot(): String = prefs.getString(KEY_PARKED, "") ?: ""

    /**
     * Stored untrimmed, unlike the home location.
     */
    fun setParkedSpot(v: String) {
        prefs.edit().putString(KEY_PARKED, v).apply()
    }

    /** Packing Mode state, persisted as a JSON blob. */
    fun packingState(): String = prefs.getString(KEY_PACKING, "{}") ?: "{}"

    /**
     * Stored as raw JSON text, and an unset key reads back as "{}".
     */
    fun setPackingState(json: String) {
        prefs.edit().putString(KEY_PACKING, json).apply()
    }

    /**
     * The KEY_ strings are the names stored on disk. Changing one makes the value saved under the
     * old name unreachable, and its getter falls back to the default.
     */
    companion object {
        private const val KEY_GEMINI = "gemini_api_key"
        private const val KEY_MUSE = "muse_api_key"
        private const val KEY_VISION_PROVIDER = "vision_provider"
        private const val KEY_GEMINI_MODEL = "gemini_model"
        private const val KEY_CAMERA_SOURCE = "camera_source"
        private const val KEY_EC_NAME = "ec_name"
        private const val KEY_EC_PHONE = "ec_phone"
        private const val KEY_SAFETY_ARMED = "safety_armed"
        private const val KEY_SOS_COUNTDOWN = "sos_countdown"
        private const val KEY_INTERVAL = "interval_shot_sec"
        private const val KEY_BCAST_ON = "bcast_on"
        private const val KEY_BCAST_PORT = "bcast_port"
        private const val KEY_NARRATOR_MIN = "narrator_min"
        private const val KEY_NARRATOR_ON = "narrator_on"
        private const val KEY_COMEDY_STYLE = "comedy_voice_style"
        private const val KEY_CLOUD_TTS = "cloud_tts"
        private const val KEY_SEMANTIC_CELL = "semantic_allow_cellular"
        private const val KEY_DARK = "dark_mode"
        private const val KEY_FONT = "font_scale"
        private const val KEY_HAPTIC = "haptics_on"
        private const val KEY_HC = "high_contrast"
        private const val KEY_LANG = "response_language"
        private const val KEY_NAME = "user_name"
        private const val KEY_GESTURE_MAP = "gesture_shortcuts"
        private const val KEY_COLLAPSED = "collapsed_categories"
        private const val KEY_HOME_LATLNG = "home_latlng"
        private const val KEY_PARKED = "parked_spot"
        private const val KEY_PACKING = "packing_state"
        /**
         * This is the default camera source returned when none is stored.
         */
        const val SOURCE_GLASSES = "glasses"

        /**
         * The two legacy pro slugs remap to this model.
         */
        const val GEMINI_MODEL_FLAGSHIP = "gemini-3.8-flash"

        // Default model slug.
        const val GEMINI_MODEL_FLASH_LITE = "gemini-3.1-flash-lite"

        /** Legacy → current model slug remap for previously stored settings. */
        private val LEGACY_GEMINI_MODELS = mapOf(
            "gemini-3-pro-preview" to GEMINI_MODEL_FLASH_LITE,
            "gemini-3-flash-preview" to GEMINI_MODEL_FLASH_LITE,
            "gemini-2.5-flash-preview-tts" to GEMINI_MODEL_FLASH_LITE,
            "gemini-2.5-flash" to GEMINI_MODEL_FLASH_LITE,
            "gemini-2.5-pro" to GEMINI_MODEL_FLAGSHIP,
            "gemini-2.0-flash" to GEMINI_MODEL_FLASH_LITE,
            "gemini-1.5-flash" to GEMINI_MODEL_FLASH_LITE,
            "gemini-1.5-pro" to GEMINI_MODEL_FLAGSHIP,
        )
        /**
         * PROVIDER_GEMINI, PROVIDER_MUSE and PROVIDER_AUTO are the expected values for
         * visionProvider(), and PROVIDER_AUTO is used when nothing is stored.
         */
        const val PROVIDER_GEMINI = "gemini"
        const val PROVIDER_MUSE = "muse"
        const val PROVIDER_AUTO = "auto"
        /**
         * This is the alternative camera source to SOURCE_GLASSES.
         */
        const val SOURCE_PHONE = "phone"
    }
}
