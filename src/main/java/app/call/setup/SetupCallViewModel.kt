/*
 * Prepares a call for one chat before it starts. On construction it launches four independent
 * coroutines: one reads the stored microphone and camera flags, one loads the chat, one fetches a
 * room token and then the room it names, and one loads the participant task. Each result lands in
 * a state flow, and a failed load leaves its flow null. connect() starts and binds the call
 * service only when both chat and token have arrived, and it always saves the toggles. mainJob
 * unbinds the connection before delegating to the base implementation.
 */
package app.call.setup

import android.content.Context
import android.content.Intent
import app.call.CallRepository
import app.calls.service.CallStateConnection
import app.calls.utils.CallPermission
import app.calls.utils.getPermissionEnabled
import app.calls.utils.setPermissionEnabled
import app.chat.loading.UserTaskLoader
import app.datastore2.SimpleDataStore
import app.navigation.BaseViewModel
import app.store.IdTokenStore
import app.store.latestId
import call.room.ConnectionState
import com.belbero.calls.service.CallService
import com.belbero.model.call.VideoRoom
import com.belbero.model.call.VideoRoomToken
import com.belbero.model.chat.Chat
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import loaders.chat.UserTask
import org.koin.core.component.inject

class SetupCallViewModel(
  private val chatId: Long,
) : BaseViewModel(), UserTaskLoader {
  private val chatRepository by inject<ChatRepository>()
  private val callRepository by inject<CallRepository>()
  private val mediaPreferences by inject<IdTokenStore>()
  private val permissionChecker by inject<SimpleDataStore>()
  private val context by inject<Context>()

  /**
   * Created once so that state, bindService and unbindService all share the same connection
   * instance.
   */
  internal val serviceConnection by lazy { CallStateConnection() }

  val state: Flow<ConnectionState> by lazy { serviceConnection.serviceFlow }

  val chatState = MutableStateFlow<Chat?>(null)
  val roomTokenState = MutableStateFlow<VideoRoomToken?>(null)
  val roomState = MutableStateFlow<VideoRoom?>(null)
  val participants = UserTask(mediaPreferences.latestId())

  /**
   * Both toggles stay false until init reads the stored values, and connect() writes back whatever
   * they hold then.
   */
  val microphoneEnabled = MutableStateFlow(false)
  val cameraEnabled = MutableStateFlow(false)

  init {
    scope.launch {
      microphoneEnabled.value = permissionChecker.getPermissionEnabled(CallPermission.MICROPHONE, context)
      cameraEnabled.value = permissionChecker.getPermissionEnabled(CallPermission.CAMERA, context)
    }

    scope.launch {
      // If this load fails, chatState stays null and connect() skips starting the service.
      chatState.value = chatRepository.fetchOrLoadById(chatId).dataOrNull()
    }

    scope.launch {
      val result = callRepository.loadVideoRoomToken(chatId)
      // On any non-success result, both the token and the room stay null.
      if (result !is Result.Success) return@launch
      val room = result.data

      // The token is published before the room lookup, so connect() can proceed even if retrieving
      // the room fails.
      roomTokenState.value = room

      val currentRoom = callRepository.retrieveVideoRoomById(room.roomId)

      if (currentRoom is Result.Success) {
        roomState.value = currentRoom.data
      }

      if (currentRoom is Result.Error) {
        currentRoom.error.printStackTrace()
      }
    }

    scope.launch {
      loadUserTasks(listOf(participants))
    }
  }

  private fun startCallService(chat: Chat, token: VideoRoomToken) {
    val intent = Intent(context, CallService::class.java)
      .putExtra("com.belbero.calls.EXTRA_TOKEN", token.token)
      .putExtra("com.belbero.calls.EXTRA_ROOM_ID", token.roomId)
      .putExtra("com.belbero.calls.EXTRA_CHAT_ID", chat.id)
      .putExtra("com.belbero.calls.EXTRA_CHAT_NAME", chat.name)
      .putExtra("com.belbero.calls.EXTRA_CHAT_AVATAR", chat.avatarUrl)

    // The service is started first because bindService with flags 0 does not create it.
    context.startService(intent)

    context.bindService(
      intent,
      serviceConnection,
      0,
    )
  }

  override fun mainJob() {
    // unbindService throws if nothing was bound, for example when connect() never started the
    // service.
    runCatching {
      context.unbindService(serviceConnection)
    }
    super.mainJob()
  }

  fun connect() = scope.launch {
    val chat = chatState.value
    val token = roomTokenState.value

    // If the token failed to load, no service starts, but the toggles below are still saved.
    if (chat != null && token != null) {
      startCallService(chat, token)
    }

    permissionChecker.setPermissionEnabled(CallPermission.MICROPHONE, microphoneEnabled.value)
    permissionChecker.setPermissionEnabled(CallPermission.CAMERA, cameraEnabled.value)
  }
}
