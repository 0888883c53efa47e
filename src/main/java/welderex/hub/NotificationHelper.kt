/*
 * Posts and cancels notifications keyed by an integer type. Each type gets its own channel
 * "welderex_<type>", and the type doubles as the notification id, so a newer notification of a
 * type replaces the older one.
 */
package welderex.hub

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Notifications: one channel and one notification id per type. */
object NotificationHelper {

    fun sendNotification(
        context: Context, type: Int, title: String, msg: String, importance: Int,
        contentIntent: PendingIntent?, isAutoCancel: Boolean, enableLights: Boolean,
    ) {
        val manager = NotificationManagerCompat.from(context)
        val channelId = "welderex_$type"
        // The channel is created on every send. Android keeps an existing channel's importance
        // when it is created again, so a later importance argument does not change it.
        manager.createNotificationChannel(NotificationChannel(channelId, channelId, importance).apply { enableLights(enableLights) })
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(msg)
            .setContentIntent(contentIntent)
            .setAutoCancel(isAutoCancel)
            .build()
        // For type 3, the notification goes to channel welderex_3 with id 3, and
        // cancelNotification with type 3 removes it.
        manager.notify(type, notification)
    }

    fun cancelNotification(context: Context, type: Int) {
        NotificationManagerCompat.from(context).cancel(type)
    }
}
