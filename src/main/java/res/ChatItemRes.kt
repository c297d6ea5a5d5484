package res

import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import app.R

/** Icons of a chat row in global search: archived, private. */
object ChatIcons {
    @DrawableRes val archived: Int = R.drawable.ic_archive
    @DrawableRes val privateChat: Int = R.drawable.ic_lock
}

/** Chat kinds named in a chat row of global search. */
object ChatStrings {
    @StringRes val archivedChannel: Int = R.string.search_chat_archived_channel
    @StringRes val archivedChat: Int = R.string.search_chat_archived_chat
    @StringRes val channel: Int = R.string.search_chat_channel
    @StringRes val chat: Int = R.string.search_chat_chat
}

/** "%d member(s)" of a chat row in global search. */
object ChatPlurals {
    @PluralsRes val members: Int = R.plurals.search_chat_members
}
