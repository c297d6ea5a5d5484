/*
 * Holds a forwarded message, a loader for its author, and two chat streams that callers fill in.
 * Each stream replays its latest value to new collectors, and source pairs the current values of
 * both.
 */
package app.message.task

import com.belbero.model.chat.Chat
import com.belbero.model.message.Forwarding
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import loaders.chat.UserTask

public class ForwardTask(
    public val forwarding: Forwarding,
    public val author: UserTask = UserTask(forwarding.authorId),
    public val chat: MutableSharedFlow<Chat?> = MutableSharedFlow(replay = 1),
    public val parentChat: MutableSharedFlow<Chat?> = MutableSharedFlow(replay = 1)
) {

    /**
     * combine emits nothing until both chat and parentChat have emitted at least once.
     */
    val source: Flow<Pair<Chat?, Chat?>> = chat.combine(parentChat) { a, b -> a to b }
}
