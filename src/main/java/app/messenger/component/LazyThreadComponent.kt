/*
 * Builds the state for a thread chat screen from repository flows injected through Koin, turning
 * each into a shared flow in the scope from SenderStateSource that replays its latest value. The
 * thread flow and the root message flow start eagerly and write loaded values back into
 * chatParameters through complete. The parent chat and permission flows start lazily, so they read
 * parentChatId from those parameters only when first collected. The ChatState overrides just
 * return these shared flows.
 */
package app.messenger.component

import app.chat3.ChatMembersRepository
import app.repository.MessageRepository
import app.thread.ThreadRepository
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.message.Message
import com.belbero.model.thread.Thread
import com.belbero.model.thread.complete
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.message.task.MembersData
import app.di5.UserRepository

class LazyThreadComponent(
  private val chatParameters: ChatParameters.ThreadChat,
  scopeProvider: SenderStateSource,
) : ChatState,
  KoinComponent {

  private val threadRepository by inject<ThreadRepository>()

  private val chatRepository by inject<ChatRepository>()

  private val memberService by inject<ChatMembersRepository>()

  private val memberRepository by inject<UserRepository>()

  private val messageRepository by inject<MessageRepository>()

  private val scope = scopeProvider.scope

  /**
   * Loading is emitted first so collectors see a state before the repository answers; the mapping
   * rebuilds each result, keeping all fields except blank messages.
   */
  private val threadResult = flow {
    emit(Result.Loading())

    emitAll(
      threadRepository.byIdFlow(chatParameters.threadId())
        .map { result ->
          // Blank messages are dropped so that only meaningful text is passed on
          when (result) {
            is Result.Success -> Result.Success(
              result.value,
              code = result.code,
              message = result.message?.takeIf { it.isNotBlank() },
            )
            is Result.Error -> Result.Error(
              result.error,
              result.data,
              result.apiErrors,
              result.code,
              result.message?.takeIf { it.isNotBlank() },
            )

            is Result.Loading -> Result.Loading(result.data)
          }
        },
    )
  }.onEach { result ->
    if (result is Result.Success) {
      // Each successful non-null thread updates chatParameters, so later id reads see the loaded
      // thread.
      result.value?.let(chatParameters::complete)
    }
  }
    .shareIn(scope, SharingStarted.Eagerly, replay = 1)

  /**
   * Loading results without cached data are skipped; other results pass on their data, which may
   * still be null.
   */
  private val parentChat = flow {
    emitAll(
      chatRepository.observeChat(chatParameters.parentChatId())
        .filterNot { it is Result.Loading && it.data == null }
        .map { it.data },
    )
  }.shareIn(scope, SharingStarted.Lazily, replay = 1)

  /**
   * The message is fetched once; a result that is not Success emits nothing, so observeMessage
   * stays empty and complete is never called.
   */
  private val threadMessage = flow {
    val result = messageRepository.getMessage(chatParameters.threadMessageId())

    if (result is Result.Success)
      emit(result.value)
  }.onEach { message ->
    // A message without a thread is marked with -1; the root message lives in the parent chat.
    chatParameters.complete(
      threadId = message.threadId ?: -1,
      parentChatId = message.chatId,
    )

    // completeLoad runs only for a root message with no thread.
    if (message.threadId == null) {
      chatParameters.completeLoad()
    }
  }.shareIn(scope, SharingStarted.Eagerly, replay = 1)

  private val parentChatPermissions = flow {
    emitAll(
      chatRepository.chatPermissionsFlow(chatParameters.parentChatId())
        .mapNotNull { it.data },
    )
  }.shareIn(scope, SharingStarted.Lazily, replay = 1)

  /**
   * An update is dropped when its data, its total or the fetched users are missing. Example: a
   * page with total 12 yields MembersData with the first three fetched users and total 12.
   */
  private val threadMembersPreview = flow {
    emitAll(
      memberService.chatUsersFlow(chatParameters.chatId(), 30)
        .mapNotNull {
          val data = it.data ?: return@mapNotNull null
          val total = data.total ?: return@mapNotNull null
          // Only the first three members are loaded for the preview
          val members = memberRepository.fetchUsersByIds(data.data.take(3).map { it.id }).data
            ?: return@mapNotNull null

          MembersData(members, total)
        },
    )
  }.shareIn(scope, SharingStarted.Eagerly, replay = 1)

  /**
   * Shares one upstream collection with every caller, so repeated calls do not create new
   * repository subscriptions.
   */
  override fun observeChat(): Flow<Chat?> = parentChat

  override fun observeMessage(): Flow<Message> = threadMessage

  override fun observePermissions(): SharedFlow<ChatPermissions> = parentChatPermissions

  override fun observeUser(): SharedFlow<MembersData> = threadMembersPreview

  override fun observeThreads(): SharedFlow<Result<Thread>> = threadResult
}
