package app.calls.screen

import android.content.Context
import android.content.Intent
import app.call.CallRepository
import app.calls.service.CallStateConnection
import app.calls.utils.findOrCreateParticipantState
import app.chat.loading.UserTaskLoader
import app.navigation.BaseViewModel
import call.room.ConnectionState
import com.belbero.calls.service.CallService
import com.belbero.model.call.VideoRoom
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import io.livekit.android.room.participant.Participant
import io.livekit.android.util.flow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import loaders.chat.ChatTask
import loaders.chat.UserTask
import org.koin.core.component.inject

/**
 * State of one call for the call screen, its participants list and the activity that hosts them.
 * The room lives in [CallService]; this view model binds to the service and follows its state, and
 * sends the service its actions (hang up, audio device and permission changes).
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class CallViewModel(
  private val chatId: Long,
  private val roomId: Long,
) : BaseViewModel(), UserTaskLoader {
  private val chatRepository by inject<ChatRepository>()
  private val callRepository by inject<CallRepository>()
  private val context by inject<Context>()

  private val serviceConnection = CallStateConnection()

  /** The service's room state; Connecting until the service is bound. */
  val connection: Flow<ConnectionState> = serviceConnection.serviceFlow
  val connectionState: Flow<ConnectionState> get() = connection

  /** The activity finishes when this reports Failed. */
  val eventFlow: Flow<ConnectionState> get() = connection

  val chatState = ChatTask(chatId)
  val chat: Flow<com.belbero.model.chat.Chat> get() = chatState
  val videoRoom = MutableStateFlow<VideoRoom?>(null)

  private val room = connection.map { (it as? ConnectionState.Connected)?.room }.distinctUntilChanged()

  /**
   * One task per user in the room, the local user last. Tasks of users still in the room are kept,
   * so their loaded data stays.
   */
  val participants: Flow<List<UserTask>> = room
    .flatMapLatest { room ->
      if (room == null) {
        flowOf(emptyList())
      } else {
        room::remoteParticipants.flow.map { remote -> remote.values.toList<Participant>() + room.localParticipant }
      }
    }
    .scan(emptyList<UserTask>()) { previous, participants ->
      participants.map { previous.findOrCreateParticipantState(it) }
    }
    .stateIn(scope, SharingStarted.Eagerly, emptyList())

  val participantCount: StateFlow<Int> = participants
    .map { it.size }
    .stateIn(scope, SharingStarted.Eagerly, 0)

  val audioEnabled: StateFlow<Boolean> = room
    .flatMapLatest { room -> room?.localParticipant?.let { it::isMicrophoneEnabled.flow } ?: flowOf(false) }
    .stateIn(scope, SharingStarted.Eagerly, false)

  val videoEnabled: StateFlow<Boolean> = room
    .flatMapLatest { room -> room?.localParticipant?.let { it::isCameraEnabled.flow } ?: flowOf(false) }
    .stateIn(scope, SharingStarted.Eagerly, false)

  /** The participants list's search text; null while the search is closed. */
  val highlightsQuery = MutableStateFlow<String?>(null)

  /** Participants whose loaded name holds the query; all of them without a query. */
  val filteredParticipants: Flow<List<UserTask>> = combine(participants, highlightsQuery) { tasks, query ->
    if (query.isNullOrBlank()) {
      tasks
    } else {
      tasks.filter { it.hasData() && it.currentValue.displayName().contains(query.trim(), ignoreCase = true) }
    }
  }

  init {
    scope.launch {
      when (val result = chatRepository.fetchOrLoadById(chatId)) {
        is Result.Success -> chatState.setData(result.data)
        else -> Unit
      }
    }

    scope.launch {
      val result = callRepository.retrieveVideoRoomById(roomId)
      if (result is Result.Success) {
        videoRoom.value = result.data
      }
    }

    // Users joining the room are loaded as they arrive.
    scope.launch {
      participants.collect { loadUserTasks(it) }
    }
  }

  /** Binds to the running call service; flag 0 does not start it. */
  fun bind() {
    context.bindService(Intent(context, CallService::class.java), serviceConnection, 0)
  }

  fun leave() = sendToService("com.belbero.calls.ACTION_HANG_UP")

  /** The service turns the proximity sensor on or off for the new device. */
  fun onAudioDeviceChanged() = sendToService("com.belbero.calls.ACTION_UPDATE_AUDIO")

  /** The service restarts in the foreground with the types the new permission allows. */
  fun onBluetoothPermissionGranted() = sendToService("com.belbero.calls.ACTION_UPDATE_SERVICE")

  private fun sendToService(action: String) {
    context.startService(Intent(context, CallService::class.java).setAction(action))
  }

  override fun mainJob() {
    // unbindService throws when bind was never called.
    runCatching {
      context.unbindService(serviceConnection)
    }
    super.mainJob()
  }
}
