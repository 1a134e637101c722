/*
 * Handles a broadcast by posting a reminder notification. It first checks the notification
 * permission, then makes sure the channel exists, builds a tap intent that opens MainActivity, and
 * posts under a fixed id.
 */
package com.garlerex.glasses.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garlerex.glasses.ui.MainActivity

/** Posts the golden-hour reminder notification. */
class GoldenHourReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without the POST_NOTIFICATIONS grant the broadcast is dropped silently, and nothing is
        // kept for later.
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel with an existing id leaves that channel in place, so this can run
        // on every broadcast.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Golden hour", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Photography golden-hour reminders" }
        )
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Golden hour in ~30 minutes")
            .setContentText("The light is about to get beautiful — grab your glasses.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Because the id is fixed, a newer reminder replaces any earlier one still showing instead
        // of stacking beside it.
        nm.notify(NOTIF_ID, n)
    }

    companion object {
        const val ACTION = "com.garlerex.glasses.GOLDEN_HOUR_ALARM"
        const val CHANNEL_ID = "vista_golden_hour"
        const val NOTIF_ID = 4101
    }
}
