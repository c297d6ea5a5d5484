/*
 * Posts one notification at a time off the main thread. Each call launches a coroutine that builds
 * the provider's notification and shows it, using the channel id as the tag together with the
 * provider's notification id.
 */
package app.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class OneShotNotificationProvider(
    private val context: Context
) {
    /**
     * SupervisorJob keeps one failed build from cancelling the scope for later posts.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val notificationManager = NotificationManagerCompat.from(context)

    fun postSingleNotification(notification: AbstractNotificationProvider) =  scope.launch {
        notificationManager.notify(notification.getChannelId(), notification.getNotificationId(), notification.buildNotification(context))
    }
}
