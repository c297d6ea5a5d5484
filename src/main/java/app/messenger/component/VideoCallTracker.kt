/*
 * Caches the video room of each chat in one state flow, filled from the call repository and
 * updated by socket events. A chat id mapped to null was checked and has no room, while a missing
 * key means unknown. refresh looks up a chat's room id and either stores null or calls
 * retrieveRoom, which fetches the room and stores it. Socket events remove or refetch entries, and
 * a reconnect refreshes every known chat.
 */
package app.messenger.component

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import app.call.CallRepository
import com.belbero.model.call.VideoRoom
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.VideoRoomEvent
import com.belbero.socket.model.VideoRoomMembersEvent
import com.belbero.socket.onReconnect
import datapoint.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import coroutines.CoroutineTagContext
import coroutines.launchTagged
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VideoCallTracker: KoinComponent {

    /**
     * A supervisor job keeps one failed fetch from cancelling the scope's other coroutines.
     */
    private val job = SupervisorJob()

    private val scope = CoroutineScope(job + Dispatchers.Default + CoroutineTagContext())

    private val roomRepository: CallRepository by inject()
    private val socketClient: SocketClient by inject()

    // A null value means the chat was checked and has no active room.
    private val rooms = MutableStateFlow<Map<Long, VideoRoom?>>(emptyMap())

    init {
        // On reconnect, every chat already in the map is looked up again, including those cached
        // as having no room.
        socketClient.onReconnect(scope) {
            rooms.first().keys.forEach {
                refresh(it)
            }
        }
        socketClient.listenOn(scope, object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                // Removing the key instead of storing null returns the chat to unknown, so the
                // next getRoom queries the repository again.
                if (event is VideoRoomEvent && event.key == EventKey.VIDEO_ROOM_FINISHED) {
                    val chatId = event.trackable.chatId
                    rooms.update {
                        it - chatId
                    }
                } else if (event is VideoRoomEvent && event.key == EventKey.VIDEO_ROOM_STARTED) {
                    retrieveRoom(event.trackable.chatId, event.trackable.roomId)
                } else if (event is VideoRoomMembersEvent) {
                    // Member events with no chat id are skipped, since the map is keyed by chat.
                    val chatId = event.trackable.chatId ?: return
                    retrieveRoom(chatId, event.trackable.roomId)
                }
            }
        })
    }

    /**
     * Emits once for each map update, so the same room can repeat when another chat changes. It
     * gives null both for unknown chats and for chats with no room, and it never completes.
     */
    fun observeRoom(chatId: Long): Flow<VideoRoom?> = VideoRoomFlow(rooms, chatId)

    suspend fun getRoom(chatId: Long) : VideoRoom? {
        val currentValue = rooms.first()
        // A key mapped to null is a cached "no room" answer and is returned without a query.
        if (currentValue.keys.contains(chatId)) {
            return currentValue[chatId]
        }
        // If the repository call fails, no key is written, so the wait below lasts until some
        // later update adds this chat.
        refresh(chatId)
        return rooms.first { chatId in it.keys }[chatId]
    }

    /**
     * Returns the mutable flow itself, so callers can write to it too.
     */
    fun getRooms() = rooms

    // Emits the room of a single chat for every map emitted by the source.
    private class VideoRoomFlow(
        private val source: MutableStateFlow<Map<Long, VideoRoom?>>,
        private val chatId: Long
    ): Flow<VideoRoom?> {
        override suspend fun collect(collector: FlowCollector<VideoRoom?>) {
            source.collect(VideoRoomMapCollector(collector, chatId))
        }

        private class VideoRoomMapCollector(
            private val collector: FlowCollector<VideoRoom?>,
            private val chatId: Long
        ): FlowCollector<Map<Long, VideoRoom?>> {
            override suspend fun emit(value: Map<Long, VideoRoom?>) {
                collector.emit(value[chatId])
            }

        }
    }

    /**
     * Runs in its own coroutine, so callers do not wait for the fetch. A failed result leaves the
     * map unchanged.
     */
    private fun retrieveRoom(chatId: Long, roomId: Long) = scope.launch {
        when (val res = roomRepository.retrieveVideoRoomById(roomId)) {
            is Result.Success -> {
                val room = res.value
                rooms.update {
                    it + (chatId to room)
                }
            }

            else -> {}
        }
    }

    fun refresh(chatId: Long, forced: Boolean = false) {
        scope.launchTagged("refresh_video_room_$chatId", replace = forced) {
            when (val res = roomRepository.loadVideoRoomIdByChatId(chatId)) {
                is Result.Success -> {
                    val roomId = res.value
                    // A null id stores chatId to null. A real id only launches retrieveRoom, so
                    // this coroutine ends before the room is stored.
                    if (roomId == null) {
                        rooms.update {
                            it + (chatId to null)
                        }
                    } else {
                        retrieveRoom(chatId, roomId)
                    }
                }

                else -> {}
            }
        }
    }

}
