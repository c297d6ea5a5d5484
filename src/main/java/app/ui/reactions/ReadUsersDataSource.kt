/*
 * Lists the users who reacted to one message, and for a message the current user wrote also those
 * who only read it, as a header row followed by paged user rows. A launch in init loads the
 * message once, groups and sorts its reactions per user into reactionsByUser, and then completes
 * refreshTrigger. loadRemoteItems waits on that trigger, cuts pages from the map and fetches the
 * users for them. Reaction socket events for the same message update the map, then replace, move,
 * add or remove a single row in the shown list. Row positions are map positions plus one because
 * of the header.
 */
package app.ui.reactions

import app.R
import app.di5.UserRepository
import app.emoji.CustomEmojiStore
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.listcontroller2.SimpleDataSource
import app.repository.MessageRepository
import app.store.IdTokenStore
import app.store.latestId
import ui.list.ListState
import co.quateto.items.common.HeaderItem
import co.quateto.messenger.read.ReadUserItem
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.Reaction
import com.belbero.model.emoji.UserReaction
import com.belbero.model.message.Message
import com.belbero.model.user.User
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.ReactionEvent
import coroutines.launchTagged
import datapoint.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class ReadUsersDataSource(
    private val messageId: Long,
    parentJob: Job,
) : SimpleDataSource<UserReaction>(useSockets = true, pageSize = 20, parentJob = parentJob) {

    private val userSession by inject<IdTokenStore>()

    private val emojiCache by inject<CustomEmojiStore>()
    private val userRepository by inject<UserRepository>()
    private val reactionRepository by inject<MessageRepository>()

    /**
     * Completed once by the init load whether it succeeded or not, so loadRemoteItems never pages
     * before that load has finished.
     */
    private val refreshTrigger = CompletableDeferred<Unit>()
    /**
     * Set only after a successful load; while it is false, loadRemoteItems repeats the fetch
     * itself.
     */
    private var initialLoadDone = false

    /**
     * Gets the total row count, header included, from the first computeDiff call; later calls to
     * complete keep that first value.
     */
    val countFlow = CompletableDeferred<Int>()

    /**
     * Per-user reactions in display order. It is replaced by a fresh sorted map on each re-sort,
     * and its key order sets the row positions.
     */
    private var reactionsByUser: MutableMap<Long, List<Reaction>> = LinkedHashMap()
    private var headerTitleRes = R.string.read_users_header

    init {
        scope.launch {
            val response = getMessageReactedOrRead()
            // On error the list shows the error state, but the trigger is still completed below so
            // a waiting load can retry.
            if (response is Result.Error) {
                mutableLoadState.update { ListState.ERROR }
            }

            if (response is Result.Success) {
                reactionsByUser = sortReactions(response.value)
                initialLoadDone = true
            }
            refreshTrigger.complete(Unit)
        }
    }

    override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<UserReaction>> {
        // Waits until init has tried to store the sorted map. If that load ended in Error or Loading,
        // the load is repeated here before paging.
        refreshTrigger.await()
        if (!initialLoadDone) {
            val initial = getMessageReactedOrRead()
            if (initial is Result.Error) return Result.Error(initial.error, null, initial.apiErrors, initial.code, initial.message)
            if (initial !is Result.Success) return Result.Loading(null)
            reactionsByUser = sortReactions(initial.value)
            initialLoadDone = true
        }

        // items includes the header row, so one is subtracted to get the number of user rows
        // already shown. For example, with the header and 20 users loaded, items.size is 21 and
        // the next page takes map entries 20 to 39.
        val sublist = reactionsByUser.entries.drop((items.size - 1).coerceAtLeast(0)).take(pageSize)
        val userIds = sublist.map { it.key }

        val response = userRepository.fetchUsersByIds(userIds)
        if (response is Result.Success) {
            return Result.Success(attachUsers(sublist, response.value), response.code, response.message?.takeIf { it.isNotBlank() })
        }
        if (response is Result.Error) {
            // Users that came back with the error are still attached, with placeholders for the
            // rest.
            return Result.Error(response.error, response.data?.let { attachUsers(sublist, it) }, response.apiErrors, response.code, response.message?.takeIf { it.isNotBlank() })
        }
        return Result.Loading(response.data?.let { attachUsers(sublist, it) })
    }

    /**
     * Keeps the repository's result kind: Success, Error carrying its data, or Loading with
     * partial data. Each is grouped per user and, for a message the current user wrote, extended
     * with read users.
     */
    private suspend fun getMessageReactedOrRead(): Result<Map<Long, List<Reaction>>> {
        val response = reactionRepository.fetchByIdOrLoad(messageId)

        if (response is Result.Success) {
            val message = response.value
            val reactionsByUser = groupReactionsByUser(message)

            // Read users are added only when the current user wrote the message.
            if (message.userId == userSession.latestId()) {
                addMissingReadUsers(reactionsByUser)
            }

            return Result.Success(reactionsByUser, response.code, response.message?.takeIf { it.isNotBlank() })
        }

        if (response is Result.Error) {
            val reactionsByUser = response.data?.let {
                groupReactionsByUser(it).apply {
                    if (it.userId == userSession.latestId()) {
                        addMissingReadUsers(this)
                    }
                }
            }
            return Result.Error(response.error, reactionsByUser, response.apiErrors, response.code, response.message?.takeIf { it.isNotBlank() })
        }

        val reactionsByUser = response.data?.let {
            groupReactionsByUser(it).apply {
                if (it.userId == userSession.latestId()) {
                    addMissingReadUsers(this)
                }
            }
        }
        return Result.Loading(reactionsByUser)
    }

    /**
     * Groups keep the order in which each user's first reaction appears; within a group the newest
     * reaction comes first.
     */
    private fun groupReactionsByUser(message: Message): LinkedHashMap<Long, List<Reaction>> {
        return message.reactions
            .groupBy { it.userId }
            .mapValues { it.value.sortedByDescending { reaction -> reaction.createdAt } }
            .let { LinkedHashMap(it) }
    }

    // Users who read the message without reacting are listed with no reactions.
    private suspend fun addMissingReadUsers(map: MutableMap<Long, List<Reaction>>) {
        // If this fetch fails, the map keeps only the reacting users and no error is reported.
        val response = reactionRepository.getReadUserIds(messageId)
        if (response is Result.Success) {
            // Ids already present keep their reactions; new ids go to the end until the map is
            // sorted.
            val missing = response.value - map.keys
            map += missing.map { it to emptyList<Reaction>() }
        }
    }

    private fun sortReactions(reactions: Map<Long, List<Reaction>>): MutableMap<Long, List<Reaction>> {
        // The list sorted by comparator is reversed, so entries end up in descending comparator
        // order, with equal entries also in reverse.
        val sortedEntries = reactions.toList().sortedWith(comparator).reversed()
        return LinkedHashMap<Long, List<Reaction>>().apply {
            putAll(sortedEntries)
        }
    }

    /**
     * Returns the user's new zero-based position, or null when the user drops out. A user with no
     * reactions stays only on a message the current user wrote.
     */
    private fun updateUserReactions(userId: Long, message: Message): Int? {
        val userReactions = message.reactions.filter { it.userId == userId }
        if (userReactions.isNotEmpty() || message.userId == userSession.latestId()) {
            reactionsByUser[userId] = userReactions
            reactionsByUser = sortReactions(reactionsByUser)
            return reactionsByUser.keys.indexOf(userId)
        }
        reactionsByUser.remove(userId)
        return null
    }

    private suspend fun buildUserItem(userReaction: UserReaction, last: Boolean): ReadUserItem {
        val customReactions = emojiCache.loadEmojis()

        val userId = userReaction.user
        // A reaction becomes a custom emoji when a stored custom emoji has the same name, and
        // otherwise a system emoji built from its name and code.
        val reactions = userReaction.reactions.map { r ->
            customReactions.firstOrNull { it.name == r.name }
                ?.let { Emoji.Custom(it.url, it.name, it.code) } ?: Emoji.System(r.name, r.code)
        }

        // The last row gets no divider.
        val decorations = Decorations(divider = !last, dividerLeftOffsetDp = 56f)

        return ReadUserItem(userId, reactions, decorations)
    }

    private fun attachUsers(entries: List<Map.Entry<Long, List<Reaction>>>, users: List<User>): List<UserReaction> {
        return entries.map { (userId, reaction) ->
            UserReaction(
                user = users.firstOrNull { it.id == userId } ?: userRepository.createPlaceholderUser(userId),
                reactions = reaction,
            )
        }
    }

    override fun onSocketEvent(event: NotificationEvent) {
        when (event) {
            is ReactionEvent -> {
                if (event.trackable.messageId == messageId) {
                    updateOrCreateReaction(event)
                }
            }
            else -> { }
        }
    }

    private fun updateOrCreateReaction(event: ReactionEvent) {
        val userId = event.trackable.userId
        // Each job is tagged with the id of the user who reacted.
        scope.launchTagged("updateForUser$userId") {
            // If either the message or the user is unavailable, the event is dropped.
            val message = reactionRepository.getMessage(messageId).data ?: return@launchTagged
            val user = userRepository.fetchUserByIdOrLoad(userId, true).data ?: return@launchTagged

            // The old row index is read before updateUserReactions changes the map, and both
            // indexes add one for the header. Example: a user at map position 2 (row 3) whose new
            // reaction moves them to position 0 gives index 3 and newIndex 1, so row 3 is removed
            // and the item is added at row 1.
            val index = reactionsByUser.keys.indexOf(userId).takeIf { it != -1 }?.plus(1)
            val newIndex = updateUserReactions(userId, message)?.plus(1)

            val reactions = reactionsByUser[userId]?.let { UserReaction(user, it) }

            operation {
                // Rows outside 1..lastIndex are not loaded yet, so changes there do nothing on
                // screen.
                val lastIndex = items.lastIndex
                if (newIndex == null) {
                    if (index != null && index in 1..lastIndex) {
                        applyOperation(Operation.createRemoveRange(index))
                    }
                    return@operation
                }

                // When the position is unchanged, the row is replaced in place to show the new
                // reactions.
                if (index == newIndex) {
                    val item = reactions?.let { buildUserItem(it, newIndex == lastIndex) } ?: return@operation
                    applyOperation(Operation.createReplace(item, newIndex))
                    return@operation
                }

                if (index != null && index in 1..lastIndex) {
                    applyOperation(Operation.createRemoveRange(index))
                }

                val item = reactions?.let { buildUserItem(it, newIndex == lastIndex) } ?: return@operation
                if (newIndex in 1..lastIndex) {
                    applyOperation(Operation.createAdd(item, newIndex))
                }
            }
        }
    }

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(items: List<UserReaction>): List<DecoratedItem<*>> {
        // Plus one counts the header row.
        countFlow.complete(items.size + 1)
        return listOf(HeaderItem(headerTitleRes)) + items.mapIndexed { index, userReaction -> buildUserItem(userReaction, index == items.lastIndex) }
    }
}
