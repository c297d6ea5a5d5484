/*
 * Sets whether the bound toolbar shows thread members, setting the flag up to three times in a
 * fixed order so that each later call sets it again.
 */
package app.chat.interaction

import bindings.ViewBinder
import co.quateto.messenger.ChatScreen
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.chat.isThreadChat
import deeplink.ThreadChatDeeplink

class ToolbarThreadMembersUpdater(
    private val binder: ViewBinder<ChatToolbarView>,
    private val screen: ChatScreen
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The first call sets the flag to true only for a thread deeplink that targets the thread
        // message alone.
        binder.view.setShowingThreadMembers(screen.deeplink is ThreadChatDeeplink &&
                screen.deeplink.isThreadMessageOnly)

        // The second call sets the flag again from the chat parameters, and it is true only for an
        // on-demand thread chat.
        binder.view.setShowingThreadMembers(screen.chatParameters.isOnDemandThreadChat())

        if (screen.chatParameters.isThreadChat()) {
            // Waits for the thread chat's id before hiding the members.
            (screen.chatParameters as ChatParameters.ThreadChat).chatId()
            // For thread chats, members end up hidden whatever the two earlier calls set.
            binder.view.setShowingThreadMembers(false)
        }
    }
}
