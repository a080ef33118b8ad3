/*
 * Holds one reminder's text, fire time, and alarm and snooze settings, and carries it in two
 * forms: a JSONObject and Intent extras. Writing goes through toJson and writeToIntent. Reading
 * goes through fromJson and fromIntent in the companion, which return null unless id, fire time,
 * title, body and action URL are positive or non-blank, and which fill every other field with a
 * default. All four paths pass snooze options through the normalizeSnoozeOptions helpers at the
 * bottom, so each list they write or read starts with the clamped default snooze and holds no
 * duplicates.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.Intent
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor does no validation or clamping; only the companion readers and snoozeChoices
 * enforce ranges, so an instance built directly may hold any values.
 */
data class ScheduledReminder(
    val id: Long,
    val entryId: Long,
    val title: String,
    val body: String,
    val fireAtMillis: Long,
    val actionUrl: String,
    val channelKey: String = "reminders",
    val priority: String = "high",
    val deliveryMode: String = "standard",
    val snoozeMinutes: Int = 5,
    val snoozeOptionsMinutes: List<Int> = DEFAULT_SNOOZE_OPTIONS_MINUTES,
    val alarmVibrationEnabled: Boolean = true,
    val alarmSoundEnabled: Boolean = true,
    val alarmSoundPreset: String = "alarm",
    val alarmFlashlightEnabled: Boolean = false
) {
    /**
     * Exact, case-sensitive match; both readers lowercase the mode and map anything other than
     * alarm to standard, so parsed instances hold only those two values.
     */
    val isAlarmMode: Boolean
        get() = deliveryMode == "alarm"

    /**
     * Writes camelCase keys, which fromJson reads first. snoozeMinutes is written as stored while
     * the options are normalized, so snoozeMinutes 90 writes options [90, 5, 10, 20, 40, 60], and
     * fromJson then clamps the minutes to 60 and yields options [60, 90, 5, 10, 20, 40].
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("entryId", entryId)
            .put("title", title)
            .put("body", body)
            .put("fireAtMillis", fireAtMillis)
            .put("actionUrl", actionUrl)
            .put("channelKey", channelKey)
            .put("priority", priority)
            .put("deliveryMode", deliveryMode)
            .put("snoozeMinutes", snoozeMinutes)
            .put("snoozeOptionsMinutes", JSONArray(snoozeChoices()))
            .put("alarmVibrationEnabled", alarmVibrationEnabled)
            .put("alarmSoundEnabled", alarmSoundEnabled)
            .put("alarmSoundPreset", alarmSoundPreset)
            .put("alarmFlashlightEnabled", alarmFlashlightEnabled)

    /**
     * Recomputed on each call rather than stored, so the result follows the current snoozeMinutes
     * even when snoozeOptionsMinutes was passed in unnormalized.
     */
    fun snoozeChoices(): List<Int> = normalizeSnoozeOptions(snoozeMinutes, snoozeOptionsMinutes)

    /**
     * Puts the extras on the given intent and returns that same intent for chaining; options go as
     * an int array because fromIntent reads them with getIntArrayExtra.
     */
    fun writeToIntent(intent: Intent): Intent =
        intent
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_ENTRY_ID, entryId)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_BODY, body)
            .putExtra(EXTRA_FIRE_AT_MILLIS, fireAtMillis)
            .putExtra(EXTRA_ACTION_URL, actionUrl)
            .putExtra(EXTRA_CHANNEL_KEY, channelKey)
            .putExtra(EXTRA_PRIORITY, priority)
            .putExtra(EXTRA_DELIVERY_MODE, deliveryMode)
            .putExtra(EXTRA_SNOOZE_MINUTES, snoozeMinutes)
            .putExtra(EXTRA_SNOOZE_OPTIONS_MINUTES, snoozeChoices().toIntArray())
            .putExtra(EXTRA_ALARM_VIBRATION_ENABLED, alarmVibrationEnabled)
            .putExtra(EXTRA_ALARM_SOUND_ENABLED, alarmSoundEnabled)
            .putExtra(EXTRA_ALARM_SOUND_PRESET, alarmSoundPreset)
            .putExtra(EXTRA_ALARM_FLASHLIGHT_ENABLED, alarmFlashlightEnabled)

    companion object {
        // Keys shared by writeToIntent and fromIntent; renaming any of them makes fromIntent miss
        // values written under the old key.
        private const val EXTRA_ID = "scheduled_reminder_id"
        private const val EXTRA_ENTRY_ID = "scheduled_reminder_entry_id"
        private const val EXTRA_TITLE = "scheduled_reminder_title"
        private const val EXTRA_BODY = "scheduled_reminder_body"
        private const val EXTRA_FIRE_AT_MILLIS = "scheduled_reminder_fire_at_millis"
        private const val EXTRA_ACTION_URL = "scheduled_reminder_action_url"
        private const val EXTRA_CHANNEL_KEY = "scheduled_reminder_channel_key"
        private const val EXTRA_PRIORITY = "scheduled_reminder_priority"
        private const val EXTRA_DELIVERY_MODE = "scheduled_reminder_delivery_mode"
        private const val EXTRA_SNOOZE_MINUTES = "scheduled_reminder_snooze_minutes"
        private const val EXTRA_SNOOZE_OPTIONS_MINUTES = "scheduled_reminder_snooze_options_minutes"
        private const val EXTRA_ALARM_VIBRATION_ENABLED = "scheduled_reminder_alarm_vibration_enabled"
        private const val EXTRA_ALARM_SOUND_ENABLED = "scheduled_reminder_alarm_sound_enabled"
        private const val EXTRA_ALARM_SOUND_PRESET = "scheduled_reminder_alarm_sound_preset"
        private const val EXTRA_ALARM_FLASHLIGHT_ENABLED = "scheduled_reminder_alarm_flashlight_enabled"

        fun fromIntent(intent: Intent): ScheduledReminder? {
            // Missing extras read as 0 or null, and the check below rejects those.
            val id = intent.getLongExtra(EXTRA_ID, 0L)
            val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().trim()
            val body = intent.getStringExtra(EXTRA_BODY).orEmpty().trim()
            val fireAtMillis = intent.getLongExtra(EXTRA_FIRE_AT_MILLIS, 0L)
            val actionUrl = intent.getStringExtra(EXTRA_ACTION_URL).orEmpty().trim()
            if (id <= 0L || title.isBlank() || body.isBlank() || fireAtMillis <= 0L || actionUrl.isBlank()) return null
            // Clamped to 1..60, narrower than the 1..120 allowed for options, so an intent
            // carrying 90 yields snoozeMinutes 60 with 60 leading the options.
            val snoozeMinutes = intent.getIntExtra(EXTRA_SNOOZE_MINUTES, 5).coerceIn(1, 60)
            // Unlike fromJson, this path does not trim channel key, priority, delivery mode or
            // sound preset, so a padded value such as " alarm" maps to standard.
            return ScheduledReminder(
                id = id,
                entryId = intent.getLongExtra(EXTRA_ENTRY_ID, 0L),
                title = title,
                body = body,
                fireAtMillis = fireAtMillis,
                actionUrl = actionUrl,
                channelKey = intent.getStringExtra(EXTRA_CHANNEL_KEY).orEmpty().ifBlank { "reminders" },
                priority = intent.getStringExtra(EXTRA_PRIORITY).orEmpty().ifBlank { "high" },
                deliveryMode = intent.getStringExtra(EXTRA_DELIVERY_MODE)
                    .orEmpty()
                    .lowercase(Locale.ROOT)
                    .let { if (it == "alarm") "alarm" else "standard" },
                snoozeMinutes = snoozeMinutes,
                snoozeOptionsMinutes = normalizeSnoozeOptions(
                    snoozeMinutes,
                    intent.getIntArrayExtra(EXTRA_SNOOZE_OPTIONS_MINUTES)?.toList().orEmpty()
                ),
                alarmVibrationEnabled = intent.getBooleanExtra(EXTRA_ALARM_VIBRATION_ENABLED, true),
                alarmSoundEnabled = intent.getBooleanExtra(EXTRA_ALARM_SOUND_ENABLED, true),
                alarmSoundPreset = intent.getStringExtra(EXTRA_ALARM_SOUND_PRESET).orEmpty().ifBlank { "alarm" },
                alarmFlashlightEnabled = intent.getBooleanExtra(EXTRA_ALARM_FLASHLIGHT_ENABLED, false)
            )
        }

        // Reads camelCase keys first and falls back to snake_case ones, except for id, title, body
        // and priority, which have only one spelling.
        fun fromJson(json: JSONObject): ScheduledReminder? {
            val id = json.optLong("id", 0L)
            val title = json.optString("title").trim()
            val body = json.optString("body").trim()
            // optLong returns the fallback when the camelCase key is absent or not numeric, so the
            // snake_case value is used only in those cases.
            val fireAtMillis = json.optLong("fireAtMillis", json.optLong("fire_at_millis", 0L))
            val actionUrl = json.optString("actionUrl", json.optString("action_url")).trim()
            val entryId = json.optLong("entryId", json.optLong("entry_id", 0L))
            // Same acceptance rule as fromIntent; entryId is not checked and may stay 0.
            if (id <= 0L || title.isBlank() || body.isBlank() || fireAtMillis <= 0L || actionUrl.isBlank()) return null
            // Same 1..60 clamp as fromIntent, narrower than MAX_SNOOZE_MINUTES.
            val snoozeMinutes = json.optInt("snoozeMinutes", json.optInt("snooze_minutes", 5)).coerceIn(1, 60)
            return ScheduledReminder(
                id = id,
                entryId = entryId,
                title = title,
                body = body,
                fireAtMillis = fireAtMillis,
                actionUrl = actionUrl,
                channelKey = json.optString("channelKey", json.optString("channel_key", "reminders")).trim().ifBlank { "reminders" },
                priority = json.optString("priority", "high").trim().ifBlank { "high" },
                deliveryMode = json.optString("deliveryMode", json.optString("delivery_mode", "standard"))
                    .trim()
                    .lowercase(Locale.ROOT)
                    .let { if (it == "alarm") "alarm" else "standard" },
                snoozeMinutes = snoozeMinutes,
                snoozeOptionsMinutes = normalizeSnoozeOptions(
                    snoozeMinutes,
                    json.optJSONArray("snoozeOptionsMinutes") ?: json.optJSONArray("snooze_options_minutes")
                ),
                alarmVibrationEnabled = json.optBoolean("alarmVibrationEnabled", json.optBoolean("alarm_vibration_enabled", true)),
                alarmSoundEnabled = json.optBoolean("alarmSoundEnabled", json.optBoolean("alarm_sound_enabled", true)),
                alarmSoundPreset = json.optString("alarmSoundPreset", json.optString("alarm_sound_preset", "alarm")).trim().ifBlank { "alarm" },
                alarmFlashlightEnabled = json.optBoolean("alarmFlashlightEnabled", json.optBoolean("alarm_flashlight_enabled", false))
            )
        }
    }
}

/**
 * Bounds for each snooze option and for the default placed first in the options; the readers clamp
 * the snoozeMinutes field more tightly.
 */
internal const val MIN_SNOOZE_MINUTES = 1
internal const val MAX_SNOOZE_MINUTES = 120
/**
 * Caps the normalized list, with the default counted as one entry.
 */
private const val MAX_SNOOZE_OPTION_COUNT = 6
/**
 * Five entries, so a default that is not among them fills a sixth slot; for example, default 15
 * gives [15, 5, 10, 20, 40, 60].
 */
private val DEFAULT_SNOOZE_OPTIONS_MINUTES = listOf(5, 10, 20, 40, 60)

/**
 * A null or empty array is treated as absent and replaced by the default list.
 */
private fun normalizeSnoozeOptions(defaultMinutes: Int, source: JSONArray?): List<Int> {
    if (source == null || source.length() == 0) {
        return normalizeSnoozeOptions(defaultMinutes, DEFAULT_SNOOZE_OPTIONS_MINUTES)
    }
    val values = buildList {
        add(defaultMinutes)
        for (index in 0 until source.length()) {
            // optInt reads a non-numeric element as 0, which is later clamped to 1, so default 5
            // with [0, 10] becomes [5, 1, 10].
            add(source.optInt(index))
        }
    }
    return normalizeSnoozeOptions(defaultMinutes, values)
}

// Clamps every option into range, puts the default first and drops duplicates.
private fun normalizeSnoozeOptions(defaultMinutes: Int, source: Iterable<Int>): List<Int> {
    // Clamped so an out-of-range default still leads the list.
    val normalizedDefault = defaultMinutes.coerceIn(MIN_SNOOZE_MINUTES, MAX_SNOOZE_MINUTES)
    // An empty source falls back to the defaults, so the result always holds at least the clamped
    // default.
    val cleanedSource = source.toList().ifEmpty { DEFAULT_SNOOZE_OPTIONS_MINUTES }
    return buildList {
        // The default goes first so it keeps the first slot after deduplication, and the cut to
        // six happens afterwards, so duplicates never use up slots; for example, default 15 with
        // [5, 10, 200, 5] gives [15, 5, 10, 120].
        listOf(normalizedDefault).plus(cleanedSource).forEach { minutes ->
            val normalized = minutes.coerceIn(MIN_SNOOZE_MINUTES, MAX_SNOOZE_MINUTES)
            // Compares clamped values, so 150 and 200 both become 120 and only the first is kept.
            if (normalized !in this) {
                add(normalized)
            }
        }
    }.take(MAX_SNOOZE_OPTION_COUNT)
}
