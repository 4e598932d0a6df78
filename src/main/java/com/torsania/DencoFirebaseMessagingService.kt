/*
 * Turns incoming push messages into a system notification that opens MainActivity.
 * onMessageReceived reads title and body from the data payload and lets the notification payload
 * override both. It can also download an image named by the data key imagePath through
 * fetchFcmImage, which blocks the calling thread until the download ends. A message lacking either
 * title or body produces no notification.
 */
package com.torsania

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.torsania.util.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class DencoFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Only one id exists, so each notification posted here replaces the previous one.
     */
    enum class NotificationId(val id: Int) {
        Default(1)
    }

    /**
     * Creates a new HTTP client for each call and closes it after the blocking fetch. Any failure
     * is logged and yields null, and decodeByteArray also returns null when the bytes do not form
     * a decodable image.
     */
    private fun fetchFcmImage(url: String): Bitmap? {
        val client = HttpClient()
        return runBlocking {
            runCatching {
                withContext(Dispatchers.Default) {
                    client.get<ByteArray>(url)
                }
            }.fold(
                onSuccess = { byteArray ->
                    BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                },
                onFailure = { err ->
                    err.message?.let { Logger.debug(it) }
                    null
                }
            )
        }.also { client.close() }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        if (remoteMessage.data.isNotEmpty()) {

        }

        val fcmImagePath = remoteMessage.data["imagePath"]
        val fcmImage = if (fcmImagePath != null) {
            fetchFcmImage(fcmImagePath)
        } else {
            null
        }

        var title = remoteMessage.data["title"]
        var body = remoteMessage.data["body"]

        val notification = remoteMessage.notification
        // Notification payload values win even when they are null, so a notification without a
        // title clears a title supplied in data and suppresses the notification.
        if (notification != null) {
            title = notification.title
            body = notification.body
        }

        if (title != null && body != null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // With FLAG_UPDATE_CURRENT and the fixed request code 2050, later messages reuse and
            // refresh the same pending intent rather than creating new ones.
            val pendingIntent =
                PendingIntent.getActivity(
                    this,
                    2050,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_default_channel_id))
            notificationBuilder.setSmallIcon(R.mipmap.ic_stat_ic_notification)
            notificationBuilder.setContentTitle(title)
            notificationBuilder.setContentText(body)
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            notificationBuilder.setContentIntent(pendingIntent)
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent))
            notificationBuilder.setAutoCancel(true)

            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            // The picture style replaces the big-text style set just above, so an attached image
            // hides the expanded body text.
            if (fcmImage != null) {
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(fcmImage))
            }

            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(NotificationId.Default.id, notificationBuilder.build())
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
