/*
 * Pages a chat's members into a list and keeps that list current from socket events. fetchPage
 * asks the repository for member snippets at the current offset and query, turns each into a
 * UserTask filled with a placeholder User, and launches a full load of those users. Alongside the
 * list it holds two observable tasks: members, loaded at start and after every socket reconnect,
 * and totalCount, set from each page's total and adjusted by member add and remove events. A
 * groups-added event for this chat closes the source after a short pause.
 */
package app.members.chat

import app.chat.loading.ChatTaskExecutor
import app.chat.loading.UserTaskLoader
import app.chat3.ChatMembersRepository
import app.listcontroller2.SimpleFlowDataSource
import com.belbero.model.user.User
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.UserStatusEvent
import com.belbero.socket.onReconnect
import datapoint.Result
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import loaders.chat.ChatTask
import loaders.chat.LoadTask
import loaders.chat.UserTask
import org.koin.core.component.inject

class ChatMembersDataSource(
    val chatId: Long,
) : SimpleFlowDataSource<UserTask, String>(
    useSockets = true,
    refreshOnConnect = true,
    pageSize = 30
), UserTaskLoader, ChatTaskExecutor {
    val repository: ChatMembersRepository by inject()

    /**
     * Holds the chat itself; the screen reads it to build its title.
     */
    val members = ChatTask(chatId)
    /**
     * Member total shown as the subtitle; it stays unset until a fetched result reports a total,
     * and the add and remove handlers wait for that first value.
     */
    val totalCount = LoadTask<Int>()

    /**
     * The chat is loaded once at construction and again after each socket reconnect, so its
     * details are fetched again whenever the connection comes back.
     */
    init {
        scope.launch {
            executeTasks(listOf(members))
        }
        socket.onReconnect(scope) {
            executeTasks(listOf(members))
        }
    }

    /**
     * All three result kinds are mapped the same way: data carried by Error or Loading is still
     * turned into tasks and returned, but only Success moves the offset held in extra, so after an
     * error or loading result the next fetch uses the same offset.
     */
    override suspend fun fetchPage(): Result<List<UserTask>> {
        return when (
            val result = repository.fetchSnippets(
                page = pageSize,
                offset = extra,
                chatId = chatId,
                query = getQuery().value,
                refreshing = uiState.value.isRefreshing
            )
        ) {
            is Result.Error -> {
                val data = result.data?.let { snippets ->
                    snippets.total?.let(totalCount::setData)
                    // Each snippet becomes a UserTask keyed by the snippet id and seeded with a
                    // User whose id is the negated snippet id and whose name is the snippet text,
                    // so a row has a name before the full user arrives.
                    snippets.data.map { snippet ->
                        UserTask(snippet.id).also {
                            it.setData(
                                User(
                                    id = -snippet.id,
                                    displayName = snippet.snippet
                                )
                            )
                        }
                    }.also {
                        // Launched rather than awaited, so the page result returns without waiting
                        // for the user loads.
                        scope.launch {
                            loadUserTasks(
                                it,
                                loadOnline = true
                            )
                        }
                    }
                }

                // Rebuilt around the mapped list, with a blank message turned into null; the other
                // error fields pass through unchanged.
                Result.Error(
                    error = result.error,
                    data = data,
                    apiErrors = result.apiErrors,
                    code = result.code,
                    message = result.message?.takeIf { it.isNotBlank() }
                )
            }

            is Result.Loading -> {
                Result.Loading(
                    result.data?.let { snippets ->
                        snippets.total?.let(totalCount::setData)
                        snippets.data.map { snippet ->
                            UserTask(snippet.id).also {
                                it.setData(
                                    User(
                                        id = -snippet.id,
                                        displayName = snippet.snippet
                                    )
                                )
                            }
                        }.also {
                            scope.launch {
                                loadUserTasks(
                                    it,
                                    loadOnline = true
                                )
                            }
                        }
                    }
                )
            }

            is Result.Success -> {
                // nextPage becomes the offset for the next fetchPage call.
                extra = result.data.paginate.nextPage

                with(result.data) {
                    total?.let(totalCount::setData)

                    data.map { snippet ->
                        UserTask(snippet.id).also {
                            it.setData(
                                User(
                                    id = -snippet.id,
                                    displayName = snippet.snippet
                                )
                            )
                        }
                    }.also {
                        scope.launch {
                            loadUserTasks(
                                it,
                                loadOnline = true
                            )
                        }
                    }
                }.let {
                    Result.Success(
                        data = it,
                        code = result.code,
                        message = result.message?.takeIf { it.isNotBlank() }
                    )
                }
            }
        }
    }

    override fun onNotification(event: NotificationEvent) {
        operation {
            when (event) {
                is UserStatusEvent -> {
                    // Only rows already in the list for that user are reloaded, with online and
                    // fallback loading off; a user not in the list gets no load.
                    val userIds = items.filter { it.userId == event.userId }
                    loadUserTasks(
                        userIds,
                        loadOnline = false,
                        loadFallback = false
                    )
                }

                is MembersEvent -> {
                    if (event.chatId == chatId) {
                        if (event.key == EventKey.MEMBERS_ADDED) {
                            // awaitFirst suspends until a total has been loaded, then adds one per
                            // member.
                            totalCount.awaitFirst().plus(event.memberIds.size).also(totalCount::setData)
                            // The new ids start as empty tasks; they are loaded with online status
                            // and then passed to addOperation with an argument of 1.
                            val userIds = event.memberIds.map { UserTask(it) }
                            loadUserTasks(
                                userIds,
                                loadOnline = true
                            )
                            addOperation(userIds, 1)
                        }

                        if (event.key == EventKey.MEMBERS_REMOVED) {
                            // Mirrors the add case: a total of 20 with 2 removed ids becomes 18,
                            // and every row whose userId is in the event is dropped.
                            totalCount.awaitFirst().minus(event.memberIds.size).also(totalCount::setData)
                            removeItemsIf { event.memberIds.contains(it.userId) }
                        }
                    }
                }

                is GroupsEvent -> {
                    if (event.chatId == chatId && event.key == EventKey.GROUPS_ADDED) {
                        // Only GROUPS_ADDED for this chat closes the source, after a 300 ms pause;
                        // any other groups event is ignored.
                        delay(300.milliseconds)
                        close()
                    }
                }

                else -> {}
            }
        }
    }
}
