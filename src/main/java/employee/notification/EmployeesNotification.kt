/*
 * Describes one employees notification built from push data: the constructor values give its
 * title, text, link and owning user. buildNotification turns them into an expanded-text Android
 * notification on the employees channel. createDeepLinkIntent supplies the intent that opens the
 * employee deeplink for that user.
 */
package employee.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import app.deeplink.createDeeplinkIntent
import app.employees.R
import app.notification.AbstractNotificationProvider
import androidx.core.app.NotificationCompat
import deeplinks.CompanyEmployeeDeeplink
import java.util.UUID

internal class EmployeesNotification(
    private val companyName: String,
    private val userId: Long,
    linkUrl: String?,
    private val text: String?,
    private val title: String?
) : AbstractNotificationProvider() {

    companion object {
        private const val EMPLOYEES_CHANNEL_ID = "EMPLOYEES_NOTIFY_CHANNEL"
    }

    private val url: String? = linkUrl

    override fun getUserId(): Long = userId

    override fun getUrl(): String? = url

    override fun getChannelId(): String = "employees_notify"

    /**
     * Sums the hash codes of text and title, with a null part counting as 0, so two notifications
     * with the same text and title share an ID; if both are null the ID is 0, and a sum past the
     * Int range wraps around.
     */
    private val notificationId: Int = (text?.hashCode() ?: 0) + (title?.hashCode() ?: 0)

    override fun getNotificationId(): Int = notificationId

    private val uniqueId: String = UUID.randomUUID().toString()



    fun getCompanyName() = companyName


    override suspend fun buildNotification(context: Context): Notification {

        // The base class's configureNotification runs on the builder first, so the setters below
        // win for any field it also set.
        val builder = configureNotification(
            NotificationCompat.Builder(
                context,
                EMPLOYEES_CHANNEL_ID
            ),
            context
        )

        // A null title falls back to the same string resource for both the collapsed and the
        // expanded title; the company name becomes the summary line of the expanded text.
        return builder.setContentTitle(title ?: context.getString(R.string.employees_notification_title))
            .setContentText(text)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title ?: context.getString(R.string.employees_notification_title))
                   .setSummaryText(getCompanyName())
                    .bigText(text)
            )
            .build()
    }

    override fun createDeepLinkIntent(context: Context): Intent {
        return createDeeplinkIntent(CompanyEmployeeDeeplink(true), context, true, userId)
    }
}
