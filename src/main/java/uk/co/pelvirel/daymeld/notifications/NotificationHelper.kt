/*
 * Creates the app's four notification channels and builds notifications for page requests,
 * scheduled reminders and ringing alarms. Each posting method first checks canPostNotifications
 * and then calls ensureChannels, so the target channel exists before the builder names it. A tap
 * opens MainActivity with URL and origin extras, or opens AlarmAlertActivity for an active alarm,
 * always through immutable PendingIntents. The active-alarm notification is only built and
 * returned here. cancelActiveAlarmNotification removes only the notification under
 * ACTIVE_ALARM_NOTIFICATION_ID.
 */
package uk.co.pelvirel.daymeld.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import uk.co.pelvirel.daymeld.MainActivity
import uk.co.pelvirel.daymeld.R
import uk.co.pelvirel.daymeld.reminders.ActiveAlarm
import uk.co.pelvirel.daymeld.reminders.AlarmAlertActivity
import uk.co.pelvirel.daymeld.reminders.ScheduledReminder

class NotificationHelper(
    private val context: Context,
) {
    /**
     * Registers all four channels in one call and returns quietly if there is no
     * NotificationManager. Creating a channel id that already exists updates its name and
     * description but keeps the user's own importance and vibration settings, so calling this
     * before every post does not reset them.
     */
    fun ensureChannels() {
        val notificationManager =
            context.getSystemService(NotificationManager::class.java) ?: return
        notificationManager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_GENERAL,
                    context.getString(R.string.notification_channel_default_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = context.getString(R.string.notification_channel_default_desc)
                },
                NotificationChannel(
                    CHANNEL_ALERTS,
                    context.getString(R.string.notification_channel_alerts_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = context.getString(R.string.notification_channel_alerts_desc)
                    enableVibration(true)
                },
                NotificationChannel(
                    CHANNEL_REMINDERS,
                    context.getString(R.string.notification_channel_reminders_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = context.getString(R.string.notification_channel_reminders_desc)
                    enableVibration(true)
                    // The pattern alternates wait and vibrate: no delay, then a 280 ms buzz, a 120
                    // ms pause and another 280 ms buzz.
                    vibrationPattern = longArrayOf(0L, 280L, 120L, 280L)
                },
                NotificationChannel(
                    CHANNEL_ACTIVE_ALARMS,
                    context.getString(R.string.notification_channel_active_alarm_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = context.getString(R.string.notification_channel_active_alarm_desc)
                    // Shows the full content on a locked screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    enableVibration(true)
                },
            ),
        )
    }

    /**
     * Two checks must both pass: the app-level notification switch, and from Android 13 on the
     * runtime POST_NOTIFICATIONS permission. Below Android 13 the switch alone decides.
     */
    fun canPostNotifications(): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    /**
     * Stricter than canPostNotifications, because it also fails if the user has turned off the
     * reminder channel or the active-alarm channel.
     */
    fun canDeliverReminderNotifications(): Boolean {
        if (!canPostNotifications()) {
            return false
        }
        // The channels must exist first, because a missing channel gives null importance, and null
        // counts as enabled in the check below.
        ensureChannels()
        val notificationManager =
            context.getSystemService(NotificationManager::class.java) ?: return false
        // A channel fails only if it is set to IMPORTANCE_NONE, so lowering it to any other level
        // still passes.
        return listOf(CHANNEL_REMINDERS, CHANNEL_ACTIVE_ALARMS).all { channelId ->
            notificationManager.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE
        }
    }

    fun post(
        origin: String,
        title: String,
        body: String,
        options: JSONObject?,
        currentUrl: String?,
    ) {
        if (!canPostNotifications()) {
            return
        }
        ensureChannels()
        // Any channelKey other than "alerts", in any letter case, sends the notification to the
        // general channel, and so do a missing key and null options.
        val channelKey = options?.optString("channelKey")?.lowercase()
        val channelId = if (channelKey == "alerts") CHANNEL_ALERTS else CHANNEL_GENERAL
        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(
                    "extra_notification_url",
                    options?.optString("tapUrl")?.takeIf { it.isNotBlank() } ?: currentUrl,
                )
                putExtra("extra_notification_origin", origin)
            }
        // The request code is the title's hash, so notifications with the same title share one
        // PendingIntent, and FLAG_UPDATE_CURRENT gives them all the newest extras.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                title.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(
                    if (channelId ==
                        CHANNEL_ALERTS
                    ) {
                        NotificationCompat.PRIORITY_HIGH
                    } else {
                        NotificationCompat.PRIORITY_DEFAULT
                    },
                ).setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        // A SecurityException from permission lost between the check and notify is swallowed, so
        // the notification is simply dropped.
        try {
            // The id is a hash of origin, title and body together, so posting identical content
            // again replaces the earlier notification instead of adding another.
            NotificationManagerCompat.from(context).notify((origin + title + body).hashCode(), notification)
        } catch (_: SecurityException) {
        }
    }

    fun postScheduledReminder(reminder: ScheduledReminder) {
        if (!canPostNotifications()) {
            return
        }
        ensureChannels()
        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("extra_notification_url", reminder.actionUrl)
                // The origin extra is only the URL's host, with no scheme or port. A URL without a
                // host gives an empty string.
                putExtra("extra_notification_origin", Uri.parse(reminder.actionUrl).host.orEmpty())
            }
        // The reminder id, converted to Int, serves as the request code here and as the
        // notification id below. Each reminder therefore replaces its own earlier notification and
        // intent.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                reminder.id.toInt(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            NotificationCompat.Builder(context, CHANNEL_REMINDERS)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(reminder.title)
                .setContentText(reminder.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.body))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build()
        try {
            NotificationManagerCompat.from(context).notify(reminder.id.toInt(), notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Builds the ongoing alarm notification without posting it and returns it to the caller.
     */
    fun buildActiveAlarmNotification(activeAlarm: ActiveAlarm): Notification {
        ensureChannels()
        val reminder = activeAlarm.reminder
        // This id is used only as the PendingIntent request code. cancelActiveAlarmNotification
        // instead targets the fixed ACTIVE_ALARM_NOTIFICATION_ID.
        val notificationId = reminder.id.toInt()
        val alertIntent =
            Intent(context, AlarmAlertActivity::class.java).apply {
                // NEW_TASK is set because the helper's context need not be an activity, and
                // CLEAR_TOP with SINGLE_TOP reuses an alert screen that is already open.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(AlarmAlertActivity.EXTRA_REMINDER_ID, reminder.id)
            }
        // One PendingIntent serves both the tap and the full-screen launch, so a locked or idle
        // device can open AlarmAlertActivity directly.
        val contentIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                alertIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Being ongoing and not auto-cancelled, the notification cannot be swiped away or cleared
        // by a tap. setOnlyAlertOnce keeps reposts under the same id from sounding again.
        return NotificationCompat.Builder(context, CHANNEL_ACTIVE_ALARMS)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(context.getString(R.string.active_alarm_notification_title))
            .setContentText(reminder.title)
            .setSubText(context.getString(R.string.active_alarm_notification_subtext))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .build()
    }

    /**
     * Cancels by the fixed id alone, whichever reminder is ringing.
     */
    fun cancelActiveAlarmNotification() {
        NotificationManagerCompat.from(context).cancel(ACTIVE_ALARM_NOTIFICATION_ID)
    }

    companion object {
        /**
         * Channel ids stay on the device. Changing one creates a new channel and leaves the old
         * one, with its user settings, in place.
         */
        const val CHANNEL_GENERAL = "murt_general"
        const val CHANNEL_ALERTS = "murt_alerts"
        const val CHANNEL_REMINDERS = "murt_reminders"
        const val CHANNEL_ACTIVE_ALARMS = "murt_active_alarms"
        const val ACTIVE_ALARM_NOTIFICATION_ID = 700101
    }
}
