package app.firebase

import android.app.Activity
import com.google.firebase.messaging.FirebaseMessaging
import messaging.PushTokenProvider
import nk.a_2
import Oi.a

class MessagingTokenProvider : PushTokenProvider, a_2 {

    private val messaging = FirebaseMessaging.getInstance()

    /**
     * A fixed string, not the token returned by fetchToken.
     */
    override val token: String get() = "Android"

    override suspend fun fetchToken(): String? {
        // Any Throwable from fetching becomes null, so callers must handle a missing token.
        return try {
            messaging.token.a()
        } catch (e: Throwable) {
            null
        }
    }

    override fun setEnabled(value: Boolean) {
        with(messaging) {
            y(value)
            z(true)
        }
    }

    override fun bindActivity(activity: Activity) {/* Stub */}
}
