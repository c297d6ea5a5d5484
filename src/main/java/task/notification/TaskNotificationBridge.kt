/*
 * Turns incoming task push data into a TaskNotification and posts it once. Its dependencies are
 * injected through Koin. clearAll registers the "TASK_CHANNEL" channel that the built
 * notifications use. processData validates the data map, looks up the user id and hands the
 * provider to the one-shot sender.
 */
package task.notification

import app.notification.NotificationChannelManager
import app.notification.NotificationHandler
import app.notification.OneShotNotificationProvider
import app.tasks.Strings
import com.belbero.repository.account.UserIdFetcher
import org.koin.core.component.inject

class TaskNotificationBridge : NotificationHandler {
    /**
     * Resolved lazily from Koin on first use.
     */
    private val channelHelper: NotificationChannelManager by inject()
    private val sender: OneShotNotificationProvider by inject()
    private val userIdFetcher: UserIdFetcher by inject()

    override fun clearAll() {
        channelHelper.createChannel("TASK_CHANNEL", Strings.taskChannelName, Strings.taskChannelDescription)
    }

    /**
     * Only the exact string "TASK_INFO" is accepted.
     */
    override fun isCategoryEnabled(category: String): Boolean {
        return category == "TASK_INFO"
    }

    override suspend fun processData(data: Map<String, String>) {
        // A missing or non-numeric task_id (for example "abc") ends processing silently; a missing
        // text or link_url does the same, so nothing is posted.
        val taskId = data["task_id"]?.toLongOrNull() ?: return
        val title = data["title"]
        val text = data["text"] ?: return
        val linkUrl = data["link_url"] ?: return
        val headerText = data["header_text"]
        // Optional; a non-numeric value becomes null and is passed on as null.
        val companyId = data["company_id"]?.toLongOrNull()
        // Suspends while resolving the user id from the company id and the task id as a TASK
        // entity.
        val userId = userIdFetcher.findUserId(companyId, taskId, UserIdFetcher.EntityType.TASK)
        val chatName = data["chat_name"]
        val companyName = data["company_name"]
        val provider = TaskNotification(
            taskId = taskId,
            linkUrl = linkUrl,
            title = title,
            text = text,
            headerText = headerText,
            userId = userId,
            chatName = chatName,
            companyName = companyName
        )
        // The notification is posted only after every required field has passed the checks above.
        sender.postSingleNotification(provider)
    }

    private companion object
}
