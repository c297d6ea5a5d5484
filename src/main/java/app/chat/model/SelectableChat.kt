/*
 * Wraps a chat that can be offered for selection, either a group discussion keyed by chat id or a
 * one-to-one dialog keyed by user id, behind one interface for name, avatar, preview and
 * identifier. Each variant inherits its tasks from ChatLoaders or UserLoaders and maps their
 * emitted Chat or User values into avatar and name flows through small Flow and FlowCollector
 * adapters, falling back to the constructor name while nothing is loaded.
 */
package app.chat.model

import com.belbero.model.chat.Chat
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.message.MessagePreview
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import loaders.chat.ChatLoaders
import loaders.chat.ChatTask
import loaders.chat.UnreadPreviewTask
import loaders.chat.UserLoaders
import loaders.chat.UserTask

sealed interface SelectableChat {

    fun name(): String

    fun identifier(): String
    fun avatarImageFlow(): Flow<AvatarImage?>
    fun nameFlow(): Flow<String>
    fun previewFlow(): Flow<MessagePreview?>

    class Discussion(chatId: Long, val name: String) :
        ChatLoaders(chatId), SelectableChat {

        // The prefix keeps ids from the two variants apart: chat id 5 gives "discussion_5", while
        // user id 5 in a Dialog gives "dialog_5".
        override fun identifier() = "discussion_$chatId"

        override fun avatarImageFlow(): Flow<AvatarImage?> {
            val ts = chatTask
            return DiscussionAvatarFlow(ts)
        }

        // Emits the current name first, then follows the chat's updates.
        override fun nameFlow(): Flow<String> = flow {
            // name() falls back to the constructor value if chatTask holds nothing yet, and the
            // following flow may then emit the same name again once the chat arrives.
            emit(name())

            val ts = chatTask
            emitAll(DiscussionNameFlow(ts))
        }

        // Returning UnreadPreviewTask is allowed because an override may narrow the return type to
        // a subtype of Flow<MessagePreview?>.
        override fun previewFlow(): UnreadPreviewTask {
            return previewTask
        }

        override fun name(): String {
            val ts = chatTask
            val c = ts.value
            // Uses the loaded chat's name when chatTask holds a value, otherwise the name given at
            // construction.
            return c?.name ?: name
        }

        class DiscussionAvatarFlow(
            private val chatTask: ChatTask
        ) : Flow<AvatarImage?> {
            /**
             * Each Chat emitted by chatTask is forwarded downstream as its avatar image, one
             * emission per chat update.
             */
            override suspend fun collect(collector: FlowCollector<AvatarImage?>) {
                chatTask.collect(DiscussionAvatarCollector(collector))
            }

            class DiscussionAvatarCollector(
                private val collector: FlowCollector<AvatarImage?>
            ) : FlowCollector<Chat> {
                override suspend fun emit(value: Chat) {
                    collector.emit(value.avatarImage())
                }
            }
        }

        class DiscussionNameFlow(
            private val chatTask: ChatTask
        ) : Flow<String> {

            override suspend fun collect(collector: FlowCollector<String>) {
                chatTask.collect(DiscussionNameCollector(collector))
            }

            class DiscussionNameCollector(
                private val collector: FlowCollector<String>
            ) : FlowCollector<Chat> {
                override suspend fun emit(value: Chat) {
                    collector.emit(value.name)
                }
            }

        }
    }

    class Dialog(userId: Long, val name: String?) : UserLoaders(userId), SelectableChat {

        override fun identifier() = "dialog_$userId"

        override fun avatarImageFlow(): Flow<AvatarImage?> {
            val ts = userTask
            return DialogAvatarFlow(ts)
        }

        // Emits the current name first, then follows the user's updates.
        override fun nameFlow(): Flow<String> = flow {
            emit(name())

            val ts = userTask
            emitAll(DialogNameFlow(ts, this@Dialog))
        }

        override fun previewFlow(): Flow<MessagePreview?> {
            return previewFlow
        }

        /**
         * Suspends until chatTasks completes, then returns its chatId; unlike the other members
         * this needs a coroutine.
         */
        suspend fun chatId(): Long {
            return chatTasks.await().chatId
        }

        override fun name(): String {
            val ts = userTask
            val u = ts.value
            // Two fallbacks: with no loaded user and a null constructor name the result is an
            // empty string, never null.
            return u?.name ?: name ?: ""
        }

        class DialogAvatarFlow(
            private val userTask: UserTask
        ) : Flow<AvatarImage?> {
            override suspend fun collect(collector: FlowCollector<AvatarImage?>) {
                userTask.collect(DialogAvatarCollector(collector))
            }

            class DialogAvatarCollector(
                private val collector: FlowCollector<AvatarImage?>
            ) : FlowCollector<User> {
                override suspend fun emit(value: User) {
                    collector.emit(value.avatarImage())
                }
            }
        }

        class DialogNameFlow(
            private val userTask: UserTask,
            private val dialog: Dialog
        ) : Flow<String> {

            override suspend fun collect(collector: FlowCollector<String>) {
                val collectorImp = DialogNameCollector(collector, dialog)
                userTask.collect(collectorImp)
            }

            class DialogNameCollector(
                private val collector: FlowCollector<String>,
                private val dialog: Dialog
            ) : FlowCollector<User> {
                override suspend fun emit(value: User) {
                    // Same fallback order as name(), applied on each update, so a user with a null
                    // name still yields the constructor name or an empty string.
                    collector.emit(value.name ?: dialog.name ?: "")
                }
            }

        }
    }

}
