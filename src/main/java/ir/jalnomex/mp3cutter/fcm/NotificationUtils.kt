/*
 * Posts push messages as a notification on the "push" channel, which opens the given intent when
 * tapped. Both showNotificationMessage overloads end in notify. The overload with an image first
 * fetches it on a new thread and posts from that thread, with or without a picture.
 * clearNotifications removes every notification the app has posted.
 */
package ir.jalnomex.mp3cutter.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import ir.jalnomex.mp3cutter.R

import java.net.URL

import kotlin.concurrent.thread

/**
 * Shows push messages as the app's notification; a newer message replaces the one shown.
 */
class NotificationUtils(private val context: Context) {
    companion object {
        fun clearNotifications(context: Context) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        }
    }

    fun showNotificationMessage(title: String?, message: String?, timeStamp: String, intent: Intent) {
        notify(title, message, intent, null)
    }

    // the picture is downloaded off the main thread; without it the message shows alone
    fun showNotificationMessage(title: String?, message: String?, timeStamp: String, intent: Intent, imageUrl: String?) {
        thread {
            val picture = try {
                // A null or bad address, a failed download or any other exception lands in the
                // catch and leaves the picture null; data that doesn't decode also gives null.
                URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("NotificationUtils", e.toString())
                null
            }
            notify(title, message, intent, picture)
        }
    }

    private fun notify(title: String?, message: String?, intent: Intent, picture: Bitmap?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O on; creating one that already exists keeps it,
            // so this runs before each post.
            manager.createNotificationChannel(NotificationChannel("push",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, "push")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        if (picture != null) {
            builder.setLargeIcon(picture).setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture))
        }
        manager.notify(1, builder.build())
    }
}
