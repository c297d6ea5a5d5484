/*
 * Builds the Android notification for one info message from values fixed at construction.
 * buildNotification sets title and text on the base class's configured builder for channel
 * "INFO_CHANNEL_2", then picks the expanded style: full text under the title when no image is
 * given, otherwise a fetched bitmap shown as both the big picture and the large icon.
 */
package notification

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import com.belbero.model.images.preset.SimpleImage
import app.image.ImageLoader
import app.notification.AbstractNotificationProvider

internal class InfoNotification(
    private val id: Int,
    private val linkUrl: String?,
    private val userId: Long,
    private val title: String,
    private val text: String,
    private val image: String?,
    private val companyName: String?
) : AbstractNotificationProvider() {
    override fun getChannelId(): String = category

    override fun getNotificationId(): Int = id

    override fun getUserId(): Long = userId

    private val subtitle: String = ""

    override fun getUrl(): String? = linkUrl

    override suspend fun buildNotification(context: Context): Notification {

        val builder = configureNotification(NotificationCompat.Builder(context, "INFO_CHANNEL_2"), context)
        builder.setContentTitle(title)
        builder.setContentText(text)

        // Without an image the expanded view repeats the whole text under the title.
        if (image == null) {
            builder.setStyle(NotificationCompat.BigTextStyle()
                .bigText(text)
                .setBigContentTitle(title))
        } else {
            // The image value is passed as is to the loader, and one fetched bitmap serves both as
            // the big picture and as the large icon.
            val largeIcon = ImageLoader.fetchBitmap(SimpleImage(image))
            builder.setStyle(NotificationCompat.BigPictureStyle()
                .bigPicture(largeIcon)
                .setSummaryText(text))
            builder.setLargeIcon(largeIcon)
        }
        return builder.build()
    }

    companion object {
        private const val category = "info"
    }
}
