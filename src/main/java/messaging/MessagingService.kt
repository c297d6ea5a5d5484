package messaging

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The push entry point named in the manifest: Firebase hands each push message and each new token
 * to this service, which passes them to [MessagingComponent] (the bridges and the push repository).
 */
class MessagingService : FirebaseMessagingService() {

    private val component = MessagingComponent()

    override fun onMessageReceived(message: RemoteMessage) {
        component.onMessageReceived(message.data, message)
    }

    override fun onNewToken(token: String) {
        component.onNewToken(token)
    }
}
