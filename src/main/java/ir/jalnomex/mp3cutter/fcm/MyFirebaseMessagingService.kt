package ir.jalnomex.mp3cutter.fcm

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Hands the app its token and its messages as the local broadcasts that SongsListActivity receives.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("registrationComplete").putExtra("token", token))
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // message, title, image, url, id and type come as the message's data
        val intent = Intent("pushNotification")
        for ((key, value) in remoteMessage.data) {
            intent.putExtra(key, value)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
