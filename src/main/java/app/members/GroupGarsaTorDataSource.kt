/*
 * Pages through the members of one tag as UserTask items, using the id of the last member received
 * as the cursor for the next request. On construction, and again after every socket reconnect, it
 * loads the group tags for the single TagTask built from the tag id. Each repository result
 * becomes UserTask items in the Success, Error and Loading cases alike, and every such batch goes
 * to loadUserTasks with online status loading. User status notifications reload only the list
 * items of that user, without online or fallback loading.
 */
package app.members

import app.chat.loading.TaskTagLoader
import app.chat.loading.UserTaskLoader
import app.chat.loading.loadTaskTags
import app.listcontroller2.SimpleFlowDataSource
import com.belbero.model.tag.TagPropertyId
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.UserStatusEvent
import com.belbero.socket.onReconnect
import datapoint.Result
import kotlinx.coroutines.launch
import loaders.chat.TagTask
import loaders.chat.UserTask
import org.koin.core.component.inject
import garsator.GarsaTorRepository

class GroupGarsaTorDataSource(private val tagId: Long) :
    SimpleFlowDataSource<UserTask, Long>(true, true, 30),
    TaskTagLoader,
    UserTaskLoader {

    /**
     * Tag task for this data source's tag; the same instance is reused by the initial load and by
     * every reconnect reload.
     */
    val garsaTorSource = TagTask(tagId)
    private val repository: GarsaTorRepository by inject()

    init {
        scope.launch {
            loadTaskTags(listOf(garsaTorSource), TagPropertyId.GroupTags)
        }

        // Tag data is loaded again after each reconnect, since events missed while offline could
        // have changed it.
        socket.onReconnect(scope) {
            loadTaskTags(listOf(garsaTorSource), TagPropertyId.GroupTags)
        }
    }

    override suspend fun fetchPage(): Result<List<UserTask>> {
        // The repository gets the cursor kept in extra and the current refresh flag from the UI
        // state.
        val result = repository.loadMembers(tagId, pageSize, extra, uiState.value.isRefreshing)

        when (result) {
            is Result.Success -> {
                // The id of the last loaded member is the cursor for the next page
                extra = result.value.lastOrNull()?.id
                // Each user becomes a UserTask keyed by the user id and filled with that user's
                // data.
                val userTasks = result.value.map { user -> UserTask(user.id).apply { setData(user) } }
                loadUserTasks(userTasks, loadOnline = true)
                return Result.Success(
                    data = userTasks,
                    code = result.code,
                    message = result.message?.takeIf { it.isNotBlank() }
                )
            }

            is Result.Error -> {
                // An error can still carry data, such as earlier results; any users in it are
                // mapped and loaded the same way as a success.
                val userTasks = result.data?.map { user -> UserTask(user.id).apply { setData(user) } }
                if (userTasks != null) {
                    loadUserTasks(userTasks, loadOnline = true)
                }
                return Result.Error(
                    error = result.error,
                    data = userTasks,
                    apiErrors = result.apiErrors,
                    code = result.code,
                    message = result.message?.takeIf { it.isNotBlank() }
                )
            }

            is Result.Loading -> {
                val userTasks = result.data?.map { user -> UserTask(user.id).apply { setData(user) } }
                if (userTasks != null) {
                    loadUserTasks(userTasks, loadOnline = true)
                }
                return Result.Loading(data = userTasks)
            }
        }
    }

    override fun onNotification(event: NotificationEvent) {
        operation {
            if (event is UserStatusEvent) {
                // This local list shadows the items property and holds only the entries of the
                // user named in the event.
                val items = items.filter { it.userId == event.userId }
                loadUserTasks(items, loadOnline = false, loadFallback = false)
            }
        }
    }
}
