/*
 * Supplies push tokens from Firebase Cloud Messaging: fetchToken suspends on the messaging token
 * task, while getToken returns a fixed string.
 */
package app.firebase

import android.app.Activity
import com.google.firebase.messaging.FirebaseMessaging
import messaging.PushTokenProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

class MessagingTokenProvider : PushTokenProvider {

    private val messaging = FirebaseMessaging.getInstance()

    /**
     * This is a constant, not the messaging token; the real token comes only from fetchToken.
     */
    override fun getToken(): String = "Android"

    override suspend fun fetchToken(): String? {
        // Any other Throwable from fetching becomes null, so callers must handle a missing token.
        return try {
            messaging.token.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    override fun setEnabled(value: Boolean) {
        with(messaging) {
            setAutoInitEnabled(value)
            // Delivery metrics export is switched on whatever value is passed; only auto-init
            // follows the value.
            setDeliveryMetricsExportToBigQuery(true)
        }
    }

    override fun bindActivity(activity: Activity?) {/* Stub */}
}
