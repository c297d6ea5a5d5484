package app.messenger.component

import android.content.Context
import app.chat.loading.ChatTaskExecutor
import app.chat.loading.TaskTagLoader
import app.chat.loading.UserTaskLoader
import app.chat.loading.loadTaskTags
import app.chat3.ChatMembersRepository
import app.message.task.ChatMentionTask
import app.message.task.IdentifiedTask
import app.message.task.SpecialMentionItem
import app.message.task.TagMentionItem
import app.message.task.UserMentionItem
import com.belbero.model.chat.ChatMention
import com.belbero.model.chat.ChatMentionType
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.TagMention
import com.belbero.model.chat.UserMention
import com.belbero.model.tag.TagPropertyId
import datapoint.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Turns mention queries into one shared list of suggestions built from users, bots, chats, group
 * tags and special items. Each successful fetch also starts follow-up loading in the component
 * scope, through the loader and executor interfaces this class implements.
 */
class ChatSuggestionsComponent(
    private val chatParameters: ChatParameters,
    componentScopeProvider: SenderStateSource
) : MentionsSource, KoinComponent, UserTaskLoader, TaskTagLoader, ChatTaskExecutor {

    /**
     * All background work runs in this scope: the eager sharing of suggestions, the startup fetch
     * and every follow-up load.
     */
    private val scope: CoroutineScope = componentScopeProvider.scope

    private val context: Context by inject()

    private val chatApi: ChatMembersRepository by inject()

    // Replays the latest mention query; starts with none.
    private val queryChannel = MutableSharedFlow<String?>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    ).apply {
        // Seeding null means the suggestion pipeline first emits an empty list, before any query
        // arrives.
        tryEmit(null)
    }

    init {
        // Fetches users for an empty query once at startup. The returned list is dropped, but a
        // successful fetch still starts user task loading.
        scope.launch {
            userMentions("")
        }
    }

    /**
     * transformLatest cancels a running lookup when a newer query arrives, so only results for the
     * latest query are emitted. The 50 ms delay lets quick keystrokes replace each other before
     * any fetch starts.
     */
    private val suggestions: SharedFlow<List<IdentifiedTask>> = queryChannel
        .transformLatest<String?, List<IdentifiedTask>> { query ->
            delay(50)
            // A null query, such as a finished or cancelled mention, clears the suggestions.
            if (query == null) {
                emit(emptyList())
            } else if (query.isEmpty()) {
                // For a bare "@" the query is empty. This shows up to three users plus every
                // special item, because contains("") is true for any search term.
                emit(userMentions(query).take(3) + filterTags(query))
            } else {
                // coroutineScope waits for all four parallel fetches before the map is built.
                val rawMentions = coroutineScope {
                    val userMentions = async(Dispatchers.IO) { userMentions(query) }
                    val botMentions = async(Dispatchers.IO) { botMentions(query) }
                    val tagMentions = async(Dispatchers.IO) { tagMentions(query) }
                    val chatMentions = async(Dispatchers.IO) { chatMentions(query) }
                    // buildMap keeps insertion order, so the flattened list runs users, chats,
                    // tags, bots, then special items. For duplicate ids, distinctBy keeps the
                    // first occurrence.
                    buildMap<String, List<IdentifiedTask>> {
                        put("users", userMentions.await())
                        put("chats", chatMentions.await())
                        put("tags", tagMentions.await())
                        put("bots", botMentions.await())
                        put("special", filterTags(query))
                    }
                }

                // Longer queries show more results per category.
                emit(
                    rawMentions.values.mapNotNull {
                        // For example, "ann" has length 3, so each category keeps up to 10 items,
                        // giving at most 50 before duplicates are removed.
                        it.take(
                            when (query.length) {
                                in 1..2 -> 3
                                in 3..4 -> 10
                                else -> 30
                            }
                        )
                    }.flatten()
                        .distinctBy { it.id }
                )
            }
        }
        .shareIn(scope, SharingStarted.Eagerly, 1)

    /**
     * A chat id is sent only for a plain chat with a positive id. Thread chats and ids of 0 or
     * below send null.
     */
    private val plainChatId: Long?
        get() = (chatParameters as? ChatParameters.PlainChat)
            ?.chatId?.takeUnless { it <= 0L }

    /**
     * Only thread chats supply a thread message id; every other kind of chat gives null.
     */
    private suspend fun threadMessageId(): Long? =
        (chatParameters as? ChatParameters.ThreadChat)?.threadMessageId()

    /**
     * Matches the query case-insensitively against each special item's search terms, which are
     * obtained with the injected context.
     */
    private fun filterTags(query: String): List<SpecialMentionItem> {
        return SpecialMentionItem.getAll()
            .filter {
                it.getSearchTerms(context).any { it.contains(query, true) }
            }
    }

    /**
     * Keeps only UserMention entries from the BOT lookup, marks them as bots and removes
     * duplicates by id.
     */
    private suspend fun botMentions(query: String): List<UserMentionItem> {
        val result = chatApi.fetchMentions(
            query = query,
            chatId = plainChatId,
            threadMessageId = threadMessageId(),
            type = ChatMentionType.BOT
        )

        val mentions = result.data
            ?.filterIsInstance<UserMention>()
            ?.map { UserMentionItem(it, isBot = true) }
            ?.distinctBy { it.id }

        // Follow-up loading runs only for a successful result with data. It is launched
        // separately, so the suggestion list does not wait for it.
        if (result is Result.Success<*> && mentions != null) {
            scope.launch {
                loadUserTasks(mentions, false, false)
            }
        }

        // A failed result or missing data yields an empty list, so the other categories still
        // show.
        return mentions.orEmpty()
    }

    /**
     * Wraps chat mentions as tasks and, after a successful fetch, hands them to executeTasks in
     * the background.
     */
    private suspend fun chatMentions(query: String): List<ChatMentionTask> {
        val result = chatApi.fetchMentions(
            query = query,
            chatId = plainChatId,
            threadMessageId = threadMessageId(),
            type = ChatMentionType.CHAT
        )

        val mentions = result.data
            ?.filterIsInstance<ChatMention>()
            ?.map { ChatMentionTask(it) }
            ?.distinctBy { it.id }

        if (result is Result.Success<*> && mentions != null) {
            scope.launch {
                executeTasks(mentions)
            }
        }

        return mentions.orEmpty()
    }

    /**
     * After a successful fetch, group tag mentions load their GroupTags property in the
     * background.
     */
    private suspend fun tagMentions(query: String): List<TagMentionItem> {
        val result = chatApi.fetchMentions(
            query = query,
            chatId = plainChatId,
            threadMessageId = threadMessageId(),
            type = ChatMentionType.GROUP_TAG
        )

        val mentions = result.data
            ?.filterIsInstance<TagMention>()
            ?.map { TagMentionItem(it) }
            ?.distinctBy { it.id }

        if (result is Result.Success<*> && mentions != null) {
            scope.launch {
                loadTaskTags(mentions, TagPropertyId.GroupTags)
            }
        }

        return mentions.orEmpty()
    }

    /**
     * Works like botMentions, but it asks for USER mentions, marks items as non-bots and passes
     * true as the second loading flag.
     */
    private suspend fun userMentions(query: String): List<UserMentionItem> {
        val result = chatApi.fetchMentions(
            query = query,
            chatId = plainChatId,
            threadMessageId = threadMessageId(),
            type = ChatMentionType.USER
        )

        val mentions = result.data
            ?.filterIsInstance<UserMention>()
            ?.map { UserMentionItem(it, isBot = false) }
            ?.distinctBy { it.id }

        if (result is Result.Success<*> && mentions != null) {
            scope.launch {
                loadUserTasks(mentions, true, false)
            }
        }

        return mentions.orEmpty()
    }

    /**
     * Every caller gets the same shared flow, which replays the latest suggestion list.
     */
    override fun observeMembers(): SharedFlow<List<IdentifiedTask>> {
        return suggestions
    }

    override fun handleMention(mention: String?) {
        // "@ann" becomes "ann". Text without a leading "@" passes through unchanged, and null
        // clears the suggestions.
        val filtered = mention?.removePrefix("@")

        // tryEmit always succeeds here, because overflow drops the oldest buffered query.
        queryChannel.tryEmit(filtered)
    }

}
