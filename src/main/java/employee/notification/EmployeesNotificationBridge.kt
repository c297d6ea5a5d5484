/*
 * Turns push data of the employee-invite category into an EmployeesNotification and hands it to
 * the injected one-shot sender. processData reads the fields from the data map and looks up the
 * user ID from the company ID. A message is dropped without a notification when company_id is
 * missing or not numeric, or when company_name is missing.
 */
package employee.notification

import app.employees.R
import app.notification.NotificationChannelManager
import app.notification.NotificationHandler
import app.notification.OneShotNotificationProvider
import com.belbero.repository.account.UserIdFetcher
import org.koin.core.component.inject

internal class EmployeesNotificationBridge : NotificationHandler {

    private companion object {
        private const val EMPLOYEES_CHANNEL_ID = "EMPLOYEES_NOTIFY_CHANNEL"
    }

    private val userIdFetcher: UserIdFetcher by inject()

    private val notificationSender by inject<OneShotNotificationProvider>()

    private val notificationChannels by inject<NotificationChannelManager>()

    override fun clearAll() {
        // Creates the employees channel, passing the channel name resource for both resource
        // arguments.
        notificationChannels.createChannel(
            EMPLOYEES_CHANNEL_ID, R.string.employees_channel_name, R.string.employees_channel_name
        )
    }

    override fun isCategoryEnabled(category: String): Boolean {
        // Only EMPLOYEE_BY_INVITE_LINK is accepted; every other category, including an unknown
        // one, gives false.
        return when (category) {
            "EMPLOYEE_BY_INVITE_LINK" -> true
            else -> false
        }
    }

    override suspend fun processData(data: Map<String, String>) {
        val fetcher = userIdFetcher
        val companyId = data.get("company_id")?.toLongOrNull() ?: return

        // The user lookup runs before company_name is checked, so it still happens for a message
        // that is then dropped for lacking a name; link_url, text and title may all stay null.
        val userId = fetcher.findUserId(companyId)
        val companyName = data.get("company_name") ?: return
        val linkUrl = data.get("link_url")
        val text = data.get("text")
        val title = data.get("title")

        val notification = EmployeesNotification(companyName, userId, linkUrl, text, title)
        notificationSender.postSingleNotification(notification)
    }
}
