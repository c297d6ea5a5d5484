package selection

import android.content.Context
import app.notifications.settings.NotificationStrings

enum class SelectionMode2 {

    ALL {
        override fun time(context: Context) =
            context.getString(NotificationStrings.all)
    },

    SELECTED {
        override fun time(context: Context) =
            context.getString(NotificationStrings.selected)
    };

    /**
     * Each mode resolves its own localized label, so callers need a Context to get the text.
     */
    abstract fun time(context: Context): String
}
