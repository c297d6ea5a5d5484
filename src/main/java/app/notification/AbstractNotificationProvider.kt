/*
 * Base class for notifications: subclasses supply the channel, id, user, optional link and the
 * built Notification, and call configureNotification to add the shared icon, color, sound, lights,
 * vibration and tap action. The tap action opens the main activity with a deeplink built from
 * getUrl, or from a default deeplink string resource when getUrl returns null. The notification id
 * doubles as the PendingIntent request code, so providers with different ids keep separate
 * intents, while a repeated id updates the earlier intent's extras.
 */
package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.deeplink.createUriIntent
import app.extensions.android.immutableFlag
import com.belbero.pachca.R

internal abstract class AbstractNotificationProvider {

    abstract fun getChannelId(): String
    abstract fun getNotificationId(): Int
    abstract suspend fun buildNotification(context: Context): Notification
    abstract fun getUrl(): String?
    abstract fun getUserId(): Long

    private fun createContentIntent(context: Context): PendingIntent {
        val intent = createDeepLinkIntent(context).apply {
            // Naming the component makes the deeplink intent open the main activity by class name
            // instead of resolving through intent filters.
            component = ComponentName(context.packageName, "com.belbero.pachca.MainActivity")
        }
        return PendingIntent.getActivity(
            context,
            getNotificationId(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag
        )
    }

    /**
     * A subclass can override this to build a different intent; the default passes the user id
     * along to createUriIntent.
     */
    protected open fun createDeepLinkIntent(context: Context): Intent {
        val url = getUrl() ?: context.getString(R.string.default_deeplink)
        val deeplink = Uri.parse(url)
        return createUriIntent(deeplink, context, getUserId())
    }

    protected fun configureNotification(
        builder: NotificationCompat.Builder,
        context: Context
    ): NotificationCompat.Builder {
        return builder.apply {
            setSmallIcon(NotificationIcons.small)
            setAutoCancel(true)
            setColor(ContextCompat.getColor(context, NotificationColors.accent))
            // When a notification with the same id is posted again, it updates quietly instead of
            // alerting again.
            setOnlyAlertOnce(true)
            setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
            setSound(NotificationSound.getSoundUri(context))
            setContentIntent(createContentIntent(context))
        }
    }
}
