package uk.co.pelvirel.daymeld.reminders

import org.json.JSONArray

private const val MIN_SNOOZE_MINUTES = 1
private const val MAX_SNOOZE_MINUTES = 120
private const val MAX_SNOOZE_OPTION_COUNT = 6
private val DEFAULT_SNOOZE_OPTIONS_MINUTES = listOf(5, 10, 20, 40, 60)

/**
 * A null or empty array falls back to the default list. optInt turns an unreadable entry into 0,
 * which is then clamped up to 1.
 */
private fun normalizeSnoozeOptions(defaultMinutes: Int, source: org.json.JSONArray?): List<Int> {
    if (source == null || source.length() == 0) {
        return normalizeSnoozeOptions(defaultMinutes, DEFAULT_SNOOZE_OPTIONS_MINUTES)
    }
    val values = buildList {
        add(defaultMinutes)
        for (index in 0 until source.length()) {
            add(source.optInt(index))
        }
    }
    return normalizeSnoozeOptions(defaultMinutes, values)
}

// Clamps every option into range, puts the default first and drops duplicates.
private fun normalizeSnoozeOptions(defaultMinutes: Int, source: Iterable<Int>): List<Int> {
    // For example, a default of 0 becomes 1 and 500 becomes 120. The default is always the first
    // option.
    val normalizedDefault = defaultMinutes.coerceIn(MIN_SNOOZE_MINUTES, MAX_SNOOZE_MINUTES)
    val cleanedSource = source.toList().ifEmpty { DEFAULT_SNOOZE_OPTIONS_MINUTES }
    val options = buildList {
        listOf(normalizedDefault).plus(cleanedSource).forEach { minutes ->
            val normalized = minutes.coerceIn(MIN_SNOOZE_MINUTES, MAX_SNOOZE_MINUTES)
            // Duplicates are checked after clamping, so 150 and 120 both collapse to a single 120.
            if (normalized !in this) {
                add(normalized)
            }
        }
    }.take(MAX_SNOOZE_OPTION_COUNT)
    return options
}
