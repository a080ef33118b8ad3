/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is passed to rememberFcmToken.
 * Data messages of type native_reminder_sync start a forced, expedited sync, and all other
 * messages are ignored.
 */
package uk.co.pelvirel.daymeld.reminders

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NativeReminderPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.i(LOG_TAG, "FCM token refreshed; scheduling native reminder push registration")
        NativeReminderSmartSync.rememberFcmToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] != "native_reminder_sync") return
        // A missing or blank version becomes unknown, which then appears in the sync reason.
        val version = data["version"]?.takeIf { it.isNotBlank() } ?: "unknown"
        // The message reason is only logged; it is capped at 80 characters, and a blank reason
        // becomes changed.
        val reason = data["reason"].orEmpty().ifBlank { "changed" }.take(80)
        Log.i(LOG_TAG, "FCM native reminder sync received version=$version reason=$reason")
        // The sync reason carries the version, not the message reason; the sync is forced past the
        // passive enqueue window and expedited.
        NativeReminderSmartSync.enqueue(
            context = applicationContext,
            reason = "fcm-$version",
            force = true,
            expedited = true
        )
    }

    companion object {
        private const val LOG_TAG = "MurtNativeSync"
    }
}
