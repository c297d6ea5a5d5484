/*
 * Builds a bottom-sheet menu of actions for one chat, adding each entry only when the chat's
 * flags, its unread counter or the given permissions allow it. Each public method adds at most one
 * entry, and tapping that entry launches the caller's suspend block in the given scope. The block
 * receives the chat id, the current mute state or nothing. Leave and archive first await canLeave
 * or canArchive, so their blocks can be skipped.
 */
package app.chat.ui

import android.content.Context
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.folder.FolderChat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ui.bottomsheet.BottomSheetActions

class ChatActions(
    private val context: Context,
    private val scope: CoroutineScope,
    private val chat: FolderChat,
    private val counter: ChatCounter?,
    private val permissions: ChatPermissions,
) : ChatActionRules {
    /**
     * The menu's title is set once here, and every public method below adds its entry to this same
     * instance.
     */
    val menu = BottomSheetActions(context).apply { setTitle(ChatStrings.menuTitle) }

    // Runs the block only after the user confirmed leaving.
    private fun launchLeave(block: suspend (chatId: Long) -> Unit) {
        scope.launch {
            // The check runs inside the coroutine so it may suspend, for example while waiting for
            // the user; when it returns false the block never runs.
            if (canLeave(context)) block(chat.id)
        }
    }

    private fun launchMarkUnread(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    private fun launchNotes(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    private fun launchReadChat(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    private fun launchSearch(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    private fun launchShowChat(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    private fun launchSwitchAccess(block: suspend () -> Unit) = scope.launch { block() }

    /**
     * chat.muted is read when the entry is tapped, so the block gets the chat's current mute state
     * rather than the state the entry was built with.
     */
    private fun launchSwitchMute(block: suspend (isMute: Boolean) -> Unit) = scope.launch { block(chat.muted) }

    private fun launchSwitchPin(block: suspend () -> Unit) = scope.launch { block() }

    private fun launchTasks(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    private fun launchUnarchive(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    // Runs the block only after the user confirmed archiving.
    private fun launchArchive(block: suspend (chatId: Long) -> Unit) {
        scope.launch {
            if (canArchive(context)) block(chat.id)
        }
    }

    private fun launchCopyLink(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    private fun launchHideChat(block: suspend (chatId: Long) -> Unit) = scope.launch { block(chat.id) }

    fun markUnread(block: suspend (chatId: Long) -> Unit) {
        // Shown only for a fully read chat; for example, 0 unread messages with unread false adds
        // the entry, while 3 unread messages adds readChat instead, and a null counter adds
        // neither.
        if (counter != null && counter.unreadMessageCount == 0 && !counter.unread) {
            menu.addSimpleAction(ChatIcons.markUnread, ChatStrings.markUnread) { launchMarkUnread(block) }
        }
    }

    fun notes(block: suspend (chatId: Long) -> Unit) {
        if (!chat.channel) menu.addSimpleAction(ChatIcons.notes, ChatStrings.notes) { launchNotes(block) }
    }

    fun readChat(block: suspend (chatId: Long) -> Unit) {
        // Ignores the unread flag, so a chat marked unread but with a count of 0 gets no entry
        // here.
        if (counter != null && counter.unreadMessageCount != 0) {
            menu.addSimpleAction(ChatIcons.readChat, ChatStrings.readChat) { launchReadChat(block) }
        }
    }

    fun search(block: suspend (chatId: Long) -> Unit) {
        menu.addSimpleAction(ChatIcons.search, ChatStrings.search) { launchSearch(block) }
    }

    fun showChat(block: suspend (chatId: Long) -> Unit) {
        if (chat.personal) menu.addSimpleAction(ChatIcons.showChat, ChatStrings.showChat) { launchShowChat(block) }
    }

    fun switchChatAccess(block: suspend () -> Unit) {
        if (permissions.archive) {
            // The icon and title reflect the current public flag; the block gets no argument and
            // must decide the new access itself.
            val icon = if (chat.public) ChatIcons.accessPublic else ChatIcons.accessPrivate
            val title = if (chat.public) ChatStrings.accessPublic else ChatStrings.accessPrivate
            menu.addSimpleAction(icon, title) { launchSwitchAccess(block) }
        }
    }

    fun switchMute(block: suspend (isMute: Boolean) -> Unit) {
        if (permissions.setMute) {
            // Captured once, so the icon and title match the state at the time the entry is added.
            val isMute = chat.muted
            val icon = if (isMute) ChatIcons.muted else ChatIcons.unmuted
            val title = if (isMute) ChatStrings.muted else ChatStrings.unmuted
            menu.addSimpleAction(icon, title) { launchSwitchMute(block) }
        }
    }

    fun switchPin(block: suspend () -> Unit) {
        // No permission check, so this entry is always added.
        val isPinned = chat.pinned
        val icon = if (isPinned) ChatIcons.pinned else ChatIcons.unpinned
        val title = if (isPinned) ChatStrings.pinned else ChatStrings.unpinned
        menu.addSimpleAction(icon, title) { launchSwitchPin(block) }
    }

    fun tasks(block: suspend (chatId: Long) -> Unit) {
        if (!chat.channel) menu.addSimpleAction(ChatIcons.tasks, ChatStrings.tasks) { launchTasks(block) }
    }

    fun unarchive(block: suspend (chatId: Long) -> Unit) {
        if (permissions.unarchive) {
            menu.addSimpleAction(ChatIcons.unarchive, ChatStrings.unarchive) { launchUnarchive(block) }
        }
    }

    fun archive(block: suspend (chatId: Long) -> Unit) {
        // Tapping goes through launchArchive, which asks for confirmation before the block runs.
        if (permissions.archive) menu.addSimpleAction(ChatIcons.archive, ChatStrings.archive) { launchArchive(block) }
    }

    fun copyLink(block: suspend (chatId: Long) -> Unit) {
        menu.addSimpleAction(ChatIcons.copyLink, ChatStrings.copyLink) { launchCopyLink(block) }
    }

    fun hideChat(block: suspend (chatId: Long) -> Unit) {
        // Like showChat, this entry is limited to personal chats.
        if (chat.personal) menu.addSimpleAction(ChatIcons.hideChat, ChatStrings.hideChat) { launchHideChat(block) }
    }

    fun leave(block: suspend (chatId: Long) -> Unit) {
        // Personal chats never get this entry, even when the leave permission is set; tapping it
        // also requires confirmation.
        if (!chat.personal && permissions.leave) {
            menu.addSimpleAction(ChatIcons.leave, ChatStrings.leave) { launchLeave(block) }
        }
    }
}
