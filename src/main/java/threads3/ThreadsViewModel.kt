/*
 * Backs the threads list. It injects the chat repository and the connectivity helper and keeps a
 * ThreadsDataSource for message lookups. As an AttachView, it routes attachment actions to
 * AttachComponent. UI actions go out on the main thread through a shared flow, tapped messages
 * become thread deeplinks, and marking all chats read reloads the lookup.
 */
package threads3

import actions2.UiAction
import android.content.Context
import app.attachment.AttachTask
import app.attachments.AttachComponent
import app.attachments.AttachView
import app.attachments.AttachmentAction
import app.navigation.BaseViewModel
import com.belbero.model.message.Message
import com.belbero.repository.chat.ChatRepository
import datapoint.NetworkConnectivity
import deeplink.ThreadChatDeeplink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.koin.core.component.get
import org.koin.core.component.inject
import threads.R
import threads2.ThreadsDataSource

class ThreadsViewModel() : BaseViewModel(), AttachView {
    private val chatRepository by inject<ChatRepository>()
    private val networkConnectivity by inject<NetworkConnectivity>()

    /**
     * This flow has no replay and no buffer, so emit suspends until every collector takes the
     * value, and a value emitted while nothing collects is lost.
     */
    val actions = MutableSharedFlow<UiAction>()

    private val viewModelScope: CoroutineScope get() = scope

    /**
     * Both scope accessors return the base scope, so coroutines launched through either one end
     * with it.
     */
    override val scope2: CoroutineScope get() = scope

    /**
     * The second argument is resolved from Koin by the parameter type that ThreadsDataSource
     * expects.
     */
    @JvmField
    val messageLookup = ThreadsDataSource(
        job,
        get()
    )

    override fun sendUiAction(action: UiAction) {
        // Main.immediate runs the emit at once when the caller is already on the main thread,
        // rather than queuing it behind other main-thread work.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            actions.emit(action)
        }
    }

    /** Attachment actions of the listed messages (download, open, share...) go to AttachComponent. */
    override fun dispatchAction(action: AttachmentAction) = AttachComponent.onAttachAction(this, action)

    /** The threads list keeps its rows; nothing is dropped here. */
    override fun notifyAttachRemoved(attachTask: AttachTask) = Unit

    fun toMessageSnapshot(
        message: Message
    ): ThreadChatDeeplink? {
        // When no thread is found for the message id, the function returns null.
        val threadData = messageLookup.findThreadByMessageId(message.id)

        return if (threadData != null) {
            val threadId = threadData.extendedThread.id
            val chatId = threadData.extendedThread.chat.id
            val threadMessageId = threadData.extendedThread.message.id
            // chatId is the thread's own chat, while parentChatId is the chat of the message that
            // started the thread.
            val parentChatId = threadData.extendedThread.message.chatId

            ThreadChatDeeplink(
                threadId = threadId,
                threadMessageId = threadMessageId,
                chatId = chatId,
                parentChatId = parentChatId
            )
        } else null
    }

    /**
     * The refresh follows readAllChats in the same coroutine, so the lookup reloads only after
     * that call returns.
     */
    fun readAll() = viewModelScope.launch {
        chatRepository.readAllChats()
        messageLookup.refresh()
    }

    /**
     * A one-value flow of the static threads title is passed as the default for the connection
     * state text.
     */
    fun getTitle(context: Context) = networkConnectivity.readableConnectionState(
        context = context,
        defaultFlow = flowOf(
            context.getString(R.string.string_threads_title)
        )
    )
}
