/*
 * Load task for one folder chat that also holds sibling tasks for its counters, draft id and
 * permissions, all keyed by the same chatId. setData fills the interlocutor deferred, so the user
 * and online flows wait until the first chat data arrives.
 */
package fenrinia.folder

import com.belbero.model.folder.FolderChat
import com.belbero.model.user.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import loaders.chat.ChatCounterTask
import loaders.chat.LoadTask
import loaders.chat.UserTask
import loaders.chat.asNullableFlow

class FolderChatTask(
    val chatId: Long
) : LoadTask<FolderChat>() {

    constructor(folderChat: FolderChat) : this(folderChat.id) {
        setData(folderChat)
    }

    val chatTask = ChatCounterTask(chatId)

    val chatIdTask = ChatIdLoader(chatId)
    val permissionsTask = ChatPermissionsLoader(chatId)

    override fun setData(data: FolderChat) {
        // Only the first call completes the deferred, so later data keeps the first interlocutor.
        this.interlocutorStateFlow.complete(data.interlocutorId?.let {
            UserTask(it)
        })

        super.setData(data)
    }

    val interlocutorStateFlow = CompletableDeferred<UserTask?>()

    val userFlow: Flow<User?> = interlocutorStateFlow.asNullableFlow()

    // Follows the interlocutor's online state; chats without an interlocutor are never online.
    fun observeOnline(): Flow<Boolean> = flow {
        emitAll(interlocutorStateFlow.await()?.onlineTask ?: flowOf(false))
    }
}
