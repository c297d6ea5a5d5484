/*
 * Turns push data of the INFO and BOT_MESSAGE categories into InfoNotification instances and posts
 * each through the injected one-shot provider. processData reads the map's keys, rewrites
 * bot-message links into web-app chat links and resolves the user from the optional company id.
 * clearAll creates the "INFO_CHANNEL_2" channel, which InfoNotification builds against.
 */
package notification

import android.content.Context
import com.belbero.repository.account.UserIdFetcher
import core.R
import org.koin.core.component.inject
import app.notification.NotificationChannelManager
import app.notification.NotificationHandler
import app.notification.OneShotNotificationProvider

class InfoNotificationBridge : NotificationHandler {

    private val context: Context by inject()
    private val userIdFetcher: UserIdFetcher by inject()
    private val channels: NotificationChannelManager by inject()
    private val repository: OneShotNotificationProvider by inject()

    override fun isCategoryEnabled(category: String): Boolean = category == "INFO" || category == "BOT_MESSAGE"

    override suspend fun processData(data: Map<String, String>) {
        val category = data["category"]
        // Data lacking either text or title is dropped silently.
        val text = data["text"] ?: return
        val title = data["title"] ?: return
        val imageUrl = data["image_url"]
        val rawLinkUrl: String? = data["link_url"]
        // A missing or non-numeric company_id becomes null before the user lookup.
        val companyId = data["company_id"]?.toLongOrNull()

        // The id comes from the title's hash, so two messages with the same title share one
        // notification id.
        val notificationId = title.hashCode()
        // Only bot messages get their link rewritten; links of every other category pass through
        // unchanged, and a missing link stays null.
        val linkUrl = if (category == "BOT_MESSAGE") rawLinkUrl?.let { buildChatLink(it) } else rawLinkUrl
        val userId = userIdFetcher.findUserId(companyId)
        val companyName = data["company_name"]

        repository.postSingleNotification(
            InfoNotification(
                notificationId,
                linkUrl,
                userId,
                title,
                text,
                imageUrl,
                companyName
            )
        )
    }

    override fun clearAll() {
        channels.createChannel("INFO_CHANNEL_2", R.string.info_channel_name, R.string.info_channel_description)
    }

    // The link holds the chat and the message, separated by "/"
    private fun buildChatLink(linkUrl: String): String {
        // For "123/456" this yields ".../chats/123?messageId=456"; segments after the second are
        // ignored, and "123" alone gives "123" as both chat and message.
        val split = linkUrl.split("/").take(2)
        return "${context.getString(R.string.web_app_url)}/chats/${split.first()}?messageId=${split.last()}"
    }

    companion object
}
