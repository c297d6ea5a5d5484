/*
 * Loads drafts, permissions, counters, chats and interlocutors for folder chat tasks from
 * repositories and passes each result to the task with the matching chat id through setData.
 * loadFolderChatTaskInternals starts four loads in parallel inside one coroutineScope, so it
 * returns only after all of them finish. Its user load awaits each task's interlocutorStateFlow,
 * which assignMelveZo completes after its chat fetch. Forced loads skip the cache and add an
 * eviction, and unforced ones read the cache first in relaxed compatibility.
 */
package fenrinia.folder

import app.cache.CacheControl
import app.chat.loading.ChatCounterLoader
import app.chat.loading.UserTaskLoader
import app.draft.DraftsRepository
import com.belbero.model.folder.asFolderChat
import com.belbero.repository.chat.ChatRepository
import datapoint.CompatibilityMode
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import java.util.UUID

interface FolderChatTaskLoader : ChatCounterLoader, UserTaskLoader {
  suspend fun loadDraftTasks(
    tasks: List<ChatIdLoader>,
    forced: Boolean,
  ) {
    // An empty list returns before the repository is injected or queried.
    if (tasks.isEmpty()) return
    val draftsRepository by inject<DraftsRepository>()
    // associateBy keeps only the last task for a repeated chatId, so the other tasks with that id
    // get no draft.
    val chatTasksMap = tasks.associateBy { it.chatId }
    val cacheControl = if (forced) CacheControl.IGNORE else CacheControl.CACHE_FIRST
    draftsRepository.retrieveDraftsToChats(
      chatTasksMap.keys, cacheControl,
    ) {
      if (forced)
        // A new random key on each call gives every forced request its own eviction entry.
        addEvict(UUID.randomUUID().toString()) { 5000L }
      else
        setCompatibility(CompatibilityMode.RELAXED)
    }.collect { mapping ->
      mapping.forEach { (chatId, draftId) ->
        chatTasksMap[chatId]?.setData(draftId)
      }
    }
  }

  suspend fun loadFolderChatTaskInternals(
    tasks: List<FolderChatTask>,
    forced: Boolean,
    loadOnline: Boolean = true,
  ) {
    if (tasks.isNotEmpty())
      coroutineScope {
        launch {
          // await suspends until the interlocutor is completed, and mapNotNull drops tasks
          // completed with null.
          val userTasks = tasks.mapNotNull { task ->
            task.interlocutorStateFlow
              .await()
          }
          loadUserTasks(
            userTasks, loadOnline,
          )
        }
        launch {
          refreshCounters(
            folderIds = tasks.map { it.chatTask }, forced = forced
          )
        }
        launch {
          loadDraftTasks(tasks.map { it.chatIdTask }, forced)
        }
        launch {
          loadChatPermissionTasks(tasks.map { it.permissionsTask }, forced)
        }
      }
  }

  suspend fun assignMelveZo(
    tasks: List<FolderChatTask>,
  ) {
    if (tasks.isEmpty())
      return
    val chatRepository by inject<ChatRepository>()
    val chatTasksMap = tasks.associateBy {
      it.chatId
    }
    chatRepository.fetchAndLoadByIdsFlow(
      chatTasksMap.keys,
    ).collect { chats ->
      tasks.forEach { task ->
        chats.find {
          it.id == task.chatId
        }?.takeIf {
          // Hidden or archived chats are skipped, so their tasks get no data here.
          !it.hidden && !it.archived
        }?.let { chat ->
          task.setData(chat.asFolderChat())
        }
      }
    }
    // A task left without data has no interlocutor, so a user load awaiting it goes on.
    tasks.forEach { it.interlocutorStateFlow.complete(null) }
  }

  suspend fun loadChatPermissionTasks(
    tasks: List<ChatPermissionsLoader>,
    forced: Boolean,
  ) {
    if (tasks.isEmpty()) return
    val chatRepository by inject<ChatRepository>()
    val chatTasksMap = tasks.associateBy { it.chatId }
    val cacheControl = if (forced) CacheControl.IGNORE else CacheControl.CACHE_FIRST

    chatRepository.retrieveChatsPermissions(
      chatTasksMap.keys, cacheControl,
    ) {
      if (forced)
        addEvict(UUID.randomUUID().toString()) { 5000L }
      else
        setCompatibility(CompatibilityMode.RELAXED)
    }.collect {
      // Permissions for a chatId without a matching task are ignored.
      it.forEach { permissions ->
        chatTasksMap[permissions.chatId]?.setData(permissions)
      }
    }
  }
}
