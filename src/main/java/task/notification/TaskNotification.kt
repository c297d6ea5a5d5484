/*
 * Describes one task notification for the shared notification provider base. It supplies the
 * notification id, url and user id, builds an expanded-text notification on the "TASK_CHANNEL"
 * channel, and creates the deep-link intent opened on tap. Instances are created by
 * TaskNotificationBridge from push data.
 */
package task.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.deeplink.createDeeplinkIntent
import app.models.ChatIdParcel
import app.notification.AbstractNotificationProvider
import res.AttachTask

internal class TaskNotification(
    private val taskId: Long,
    private val linkUrl: String,
    private val title: String?,
    private val text: String,
    private val headerText: String?,
    private val userId: Long,
    val companyName: String?,
    private val chatName: String?,
) : AbstractNotificationProvider() {

    /**
     * The id comes from the task id, so notifications for the same task share an id; for small ids
     * such as 5 the hash is 5 itself.
     */
    override fun getNotificationId(): Int = taskId.hashCode()

    val category: String
        get() = "tasks"

    override fun getUrl(): String = linkUrl

    override fun getUserId(): Long = userId

    /** The tag the notification is posted under. */
    override fun getChannelId(): String = ""

    override suspend fun buildNotification(context: Context): Notification {
        // With chat "Dev" and company "Acme" the summary is "Dev(Acme)", with no space; otherwise
        // it is the company name alone, which may be null.
        val s = if(chatName != null && companyName != null){
            chatName + "(" + companyName +")"
        } else {
            companyName
        }
        // "TASK_CHANNEL" is the channel TaskNotificationBridge.clearAll creates. A null title
        // falls back to the string resource in both the collapsed and the expanded title.
        val notification = configureNotification(NotificationCompat.Builder(context, "TASK_CHANNEL"), context)
            .setContentTitle(title ?: context.getString(AttachTask.taskNotificationTitle))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(title ?: context.getString(AttachTask.taskNotificationTitle))
                .setSummaryText(s)
                .bigText(text)
            )
            .build()
        return notification
    }

    override fun createDeepLinkIntent(context: Context): Intent {
        // The task id is wrapped as the chat id, together with the user id, for the deep link.
        return createDeeplinkIntent(ChatIdParcel(taskId), context, userId = userId)
    }

    companion object
}
