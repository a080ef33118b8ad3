/*
 * Lists the features a page can request over the bridge, pairing each with a wire name and a
 * display label.
 */
package uk.co.pelvirel.daymeld.model

enum class BridgeFeature(
    val wireName: String,
    val label: String,
) {
    Notifications("notifications", "Notifications"),
    Vibration("vibration", "Vibration"),
    KeepAwake("keepAwake", "Keep awake"),
    Flashlight("flashlight", "Flashlight"),
    Sound("sound", "Sound"),
    ScheduledReminders("scheduledReminders", "Scheduled reminders"),
    ;

    companion object {
        fun fromWireName(value: String): BridgeFeature? {
            // The match ignores case, so "KEEPAWAKE" maps to KeepAwake, and an unknown name gives
            // null rather than throwing.
            return entries.firstOrNull { it.wireName.equals(value, ignoreCase = true) }
        }
    }
}
