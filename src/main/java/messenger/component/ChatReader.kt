package messenger.component

import app.repository.MessageRepository
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.model.MessageEventPayload
import coroutines.CoroutineTagContext
import coroutines.launchIn
import coroutines.launchTagged
import datapoint.evictImmediately
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChatReader(chat: Flow<Chat>, counter: Flow<ChatCounter>, parentJob: Job) : KoinComponent {
  private val scope = CoroutineScope(Dispatchers.Default + Job(parentJob) + CoroutineTagContext())
  private val chatRepository by inject<ChatRepository>()
  private val chatStore by inject<MessageRepository>()
  private val chatId = scope.async {
    // Suspends until the chat has a positive id.
    chat.first { it.id > 0 }.id
  }
  private val readRequests = MutableSharedFlow<Long>(replay = 1)
  private val latestMessage = flow {
    emitAll(chatStore.observeLatestChatMessage(chatId.await()))
  }.shareIn(scope, SharingStarted.Eagerly, 1)
  private val readState = counter
    .map { AttachInfo(it.lastReadMessageId, it.lastMessageId ?: -1L) }
    .distinctUntilChanged()
    .shareIn(scope, SharingStarted.Eagerly, 1)

  init {

    // Passes on only values greater than every value seen before.
    fun Flow<Long>.takeAscending(): Flow<Long> {
      // Lives outside the flow builder, so it is kept across re-collection. An input of 5, 3, 7
      // passes 5 and 7.
      var lastMax = -1L
      return flow {
        this@takeAscending.collect { id ->
          if (id > lastMax) {
            lastMax = id
            emit(id)
          }
        }
      }
    }

    // Marks the chat as read once the requested message is the newest one known.
    combineTransform(readRequests.takeAscending(), readState, latestMessage) { ts, state, payload ->
      if (ts >= state.lastReadMessageId && ts == maxOf(state.lastMessageId, payload.messageId)) {
        emit(ts)
      }
    }.distinctUntilChanged().launchIn(scope) { readChat() }
  }

  val canScrollToBottom: Flow<Boolean> = combine(
    readRequests, readState, latestMessage
  ) { readRequest, state, payload ->
    readRequest != -1L && readRequest < maxOf(state.lastMessageId, payload.messageId)
  }.debounce(200)

  /**
   * The chat's unread messages as the server counts them while the newest message is out of view,
   * asked again as a newer message comes; null when the newest is in view or none is unread.
   */
  val unreadCount: Flow<Int?> = combine(canScrollToBottom.distinctUntilChanged(), latestMessage) { canScroll, _ -> canScroll }
    .mapLatest { canScroll ->
      if (!canScroll) return@mapLatest null
      chatRepository.countersDataPoint.asResult(listOf(chatId.await())) { evictImmediately() }
        .dataOrNull()?.firstOrNull()?.unreadMessageCount?.takeIf { count -> count > 0 }
    }

  fun maybeRead(messageId: Long) {
    scope.launch { readRequests.emit(messageId) }
  }

  private fun readChat() {
    scope.launchTagged("readChat") {
      chatRepository.readChat(chatId.await())
    }
  }
}
