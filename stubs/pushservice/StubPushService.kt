// The stubs/ stand-in for the push service (Firebase Cloud Messaging's servers, which can't be
// reached here): it delivers a data message to the app's FirebaseMessagingService
// (`messaging.MessagingService`, declared for `com.google.firebase.MESSAGING_EVENT`) the way the
// push service does on a device: the received-message intent with the data as extras and a message
// id, passed to the service's handleIntent.
package pushservice

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import java.util.UUID

object StubPushService {

    private const val ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"

    /** The intent of one data message with [data], addressed to [context]'s app. */
    private fun dataMessage(context: Context, data: Map<String, String>): Intent =
        Intent(ACTION_RECEIVE).setPackage(context.packageName).apply {
            data.forEach { (key, value) -> putExtra(key, value) }
            putExtra("google.message_id", UUID.randomUUID().toString())
            putExtra("from", "stub-push-service")
        }

    /** Delivers one data message with [data] to [service]. */
    fun deliver(service: FirebaseMessagingService, data: Map<String, String>) =
        service.handleIntent(dataMessage(service, data))
}
