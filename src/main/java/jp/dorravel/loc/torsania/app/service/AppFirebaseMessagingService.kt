/*
 * Receives FCM messages, but onMessageReceived only forwards each message to the base
 * FirebaseMessagingService implementation without handling it.
 */
package jp.dorravel.loc.torsania.app.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Fcm受信処理
 */
class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
    }
}
