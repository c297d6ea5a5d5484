/*
 * Receives push messages and token refreshes. Each message is handled in a coroutine on
 * Dispatchers.IO under a SupervisorJob, so one failing handler does not cancel later ones. The
 * payload gains "uuid" and "received_at" keys and is dispatched through Koin as a ReceivedMessage.
 */
package messaging

import bridge.dispatchAsync
import java.util.UUID
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.LogLevel
import logging.Logger
import logging.LoggerHolder
import logging.tagOf
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import push.repository.PushRepository

class MessagingComponent() : KoinComponent {

    private val job: CompletableJob = SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(job + Dispatchers.IO)

    private val tokenStore: PushRepository by inject()

    fun onMessageReceived(data: Map<String, String>, rawMessage: Any) = scope.launch {
        // The log tag is derived from the coroutine scope
        val tag = tagOf(this)
        // The check runs before the join, so the payload string is built only when debug logging
        // is on. For example, {a=1, b=2} logs as "a : 1" and "b : 2" on separate lines.
        if (LoggerHolder.config.isLoggable(LogLevel.DEBUG, tag)) {
            LoggerHolder.writer.log(
                LogLevel.DEBUG,
                tag,
                "MessageReceived: " + data.toList().joinToString("\n") { (key, value) -> "$key : $value" }
            )
        }
        // Map plus replaces existing keys, so any incoming "uuid" or "received_at" value is
        // overwritten.
        ReceivedMessage(
                data = data + ("uuid" to UUID.randomUUID().toString()) +
                        ("received_at" to DateTime.now().toString()),
                rawMessage = rawMessage
            ).dispatchAsync(getKoin())
    }

    fun onNewToken(token: String) {
        Logger.d("NewToken received")
        tokenStore.sendPushToken()
    }

}
