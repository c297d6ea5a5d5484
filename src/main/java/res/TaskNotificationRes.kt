package res

import androidx.annotation.StringRes
import app.R

/** Texts of a task's push notification: the title when the push has none. */
object AttachTask {
    @StringRes val taskNotificationTitle: Int = R.string.task_notification_title
}
