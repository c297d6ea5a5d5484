package app.chat.ui

import actions2.UiAction
import android.content.Context
import com.belbero.R
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.folder.FolderChat
import kotlinx.coroutines.CoroutineScope
import ui.bottomsheet.BottomSheetActions

/** What the chat actions sheet is opened from; carried to the sheet as its environment. */
interface ChatActionsEnv

/**
 * A screen that opens a chat's actions sheet (long press in the chat list, the chat's details)
 * and handles the UI actions its choices give back.
 */
interface ChatActionsHost : ChatActionsEnv {
    fun handleAction(action: UiAction)
}

/**
 * Builds the chat's actions sheet: builder picks the actions (each adds itself only when the
 * chat's flags, counter and permissions allow it), then the sheet is shown.
 */
fun ChatActionsHost.chatActions(
    context: Context,
    scope: CoroutineScope,
    chat: FolderChat,
    counter: ChatCounter?,
    permissions: ChatPermissions,
    builder: ChatActions.() -> Unit,
) = ChatActionsComponent.showFolderChatActions(this, context, scope, chat, counter, permissions, builder)

/** The sheet the actions were added to, to be shown. */
fun ChatActions.showChatActions(): BottomSheetActions = menu

/** Which question a confirmation dialog asks. */
enum class DialogArgs { LEAVE, ARCHIVE }

/** Leaving and archiving a chat are asked for first; true once the user confirmed. */
interface ChatActionRules {
    suspend fun canLeave(context: Context): Boolean = ConfirmDialogs.confirm(DialogArgs.LEAVE, context)

    suspend fun canArchive(context: Context): Boolean = ConfirmDialogs.confirm(DialogArgs.ARCHIVE, context)
}

/** Titles of the chat actions. */
object ChatStrings {
    val menuTitle: Int = R.string.chat_actions_title
    val markUnread: Int = R.string.chat_action_mark_unread
    val notes: Int = R.string.chat_action_notes
    val readChat: Int = R.string.chat_action_read
    val search: Int = R.string.chat_action_search
    val showChat: Int = R.string.chat_action_show
    val accessPublic: Int = R.string.chat_action_make_private
    val accessPrivate: Int = R.string.chat_action_make_public
    val muted: Int = R.string.chat_action_unmute
    val unmuted: Int = R.string.chat_action_mute
    val pinned: Int = R.string.chat_action_unpin
    val unpinned: Int = R.string.chat_action_pin
    val tasks: Int = R.string.chat_action_tasks
    val unarchive: Int = R.string.chat_action_unarchive
    val archive: Int = R.string.chat_action_archive
    val copyLink: Int = R.string.chat_action_copy_link
    val hideChat: Int = R.string.chat_action_hide
    val leave: Int = R.string.chat_action_leave
}

/** Icons of the chat actions. */
object ChatIcons {
    val markUnread: Int = R.drawable.ic_chat_action_unread
    val notes: Int = R.drawable.ic_chat_action_notes
    val readChat: Int = R.drawable.ic_chat_action_read
    val search: Int = R.drawable.ic_chat_action_search
    val showChat: Int = R.drawable.ic_chat_action_show
    val accessPublic: Int = R.drawable.ic_chat_action_private
    val accessPrivate: Int = R.drawable.ic_chat_action_public
    val muted: Int = R.drawable.ic_chat_action_unmute
    val unmuted: Int = R.drawable.ic_chat_action_mute
    val pinned: Int = R.drawable.ic_chat_action_unpin
    val unpinned: Int = R.drawable.ic_chat_action_pin
    val tasks: Int = R.drawable.ic_chat_action_tasks
    val unarchive: Int = R.drawable.ic_chat_action_unarchive
    val archive: Int = R.drawable.ic_chat_action_archive
    val copyLink: Int = R.drawable.ic_chat_action_copy_link
    val hideChat: Int = R.drawable.ic_chat_action_hide
    val leave: Int = R.drawable.ic_chat_action_leave
}
