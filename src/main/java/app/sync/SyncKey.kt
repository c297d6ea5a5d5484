/*
 * Defines a closed set of sync keys, each carrying the data for one item and deriving a prefixed
 * string identifier from one id.
 */
package app.sync

import loaders.chat.ChatTask
import loaders.chat.MessageTask
import loaders.chat.UserTask

public sealed interface SyncKey {
    public class MessageSyncKey(
        public val content: String,
        public val chatTask: ChatTask,
        public val userTask: UserTask,
        public val messageTask: MessageTask,
        public val parentChatTask: ChatTask,
        public val threadId: Long?,
    ) : SyncKey {
        override val syncKey: String
            get() = "message_${messageTask.id}"
    }

    public class ChatSyncKey(
        public val name: String,
        public val chatTask: ChatTask,
    ) : SyncKey {
        override val syncKey: String
            get() = "chat_${chatTask.chatId}"
    }

    public class UserSyncKey(
        public val name: String,
        public val userTask: UserTask,
    ) : SyncKey {
        override val syncKey: String
            get() = "user_${userTask.userId}"
    }

    /**
     * Each subclass builds this from a type prefix plus an id, e.g. a message task with id 42
     * gives message_42; only that id is used, so equal ids of different kinds still differ.
     */
    public val syncKey: String
}
