package app.notification

import androidx.annotation.DrawableRes
import com.belbero.pachca.R

/**
 * Drawable resources of notifications (the small icon in the status bar).
 */
internal object NotificationIcons {

    @DrawableRes
    val small: Int = R.drawable.ic_notification_small
}
