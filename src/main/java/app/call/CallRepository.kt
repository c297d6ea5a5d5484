package app.call

import app.cache.getOrLoad
import app.cache.updateIfPresent
import app.cache2.LongKeyCache
import com.belbero.model.DataEnvelope
import com.belbero.model.call.ChatVideoRoom
import com.belbero.model.call.VideoRoom
import com.belbero.model.call.VideoRoomStatus
import com.belbero.model.call.VideoRoomToken
import datapoint.Result
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class CallRepository : KoinComponent {

    private val apiClient: HttpClient by inject()

    /**
     * The cache is looked up by the qualifier it is registered under: VideoRoom's qualified name.
     */
    private val videoRoomCache: LongKeyCache<VideoRoom> by inject(named(VideoRoom::class.qualifiedName.orEmpty()))

    /** Replaces a start time that lies in the future with the current time. */
    private fun DateTime.clampedToNow(): DateTime =
        if (isAfterNow) DateTime.now() else this

    fun clearCache() {
        videoRoomCache.clear()
    }

    /** Loads the id of the video room of [chatId]; the data is null when there is none. */
    suspend fun loadVideoRoomIdByChatId(chatId: Long): Result<Long?> =
        fetchSuspend {
            val response = apiClient.get("chats/video_rooms") {
                parameter("ids[]", chatId)
            }
            // A non-success status is thrown as ResponseException before the body is parsed as an
            // envelope.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }

            val data = response.body<DataEnvelope<List<ChatVideoRoom>>>().data

            // This is null when no returned entry has this chatId, even if entries for other chats
            // came back.
            data.find { it.chatId == chatId }?.roomId
        }

    suspend fun loadVideoRoomToken(chatId: Long): Result<VideoRoomToken> =
        fetchSuspend {
            val response = apiClient.post("chats/$chatId/video_rooms")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<VideoRoomToken>>().data
        }

    /**
     * Returns the cached room or loads it; with [force] the cached entry is dropped first.
     * A start time in the future is replaced with the current time.
     */
    suspend fun retrieveVideoRoomById(
        videoRoomId: Long,
        force: Boolean = false
    ): Result<VideoRoom> {
        // The entry is dropped first so that getOrLoad cannot return the old room.
        if (force) {
            videoRoomCache.remove(videoRoomId)
        }
        val result = videoRoomCache.getOrLoad(
            key = videoRoomId,
        ) {
            fetchSuspend {
                val response = apiClient.get("video_rooms") {
                    parameter("ids[]", videoRoomId)
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                // single() throws when the response lists no room or more than one.
                response.body<DataEnvelope<List<VideoRoom>>>().data.single()
            }
        }
        // Every variant that carries a room gets its start time clamped, and a blank message
        // becomes null.
        val clamped = when (result) {
            is Result.Success -> Result.Success(
                result.data.copy(startedAt = result.data.startedAt?.clampedToNow()),
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { it.copy(startedAt = it.startedAt?.clampedToNow()) },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is Result.Loading -> Result.Loading(
                result.data?.let { it.copy(startedAt = it.startedAt?.clampedToNow()) }
            )
        }
        // Only a success is written back, so the cache keeps the clamped start time. An error or
        // loading result leaves the entry as it is.
        if (clamped is Result.Success) {
            videoRoomCache.put(videoRoomId, clamped.data)
        }
        return clamped
    }

    /** Sets [VideoRoom.currentMembersCount] of the cached room, if it is cached. */
    fun updateParticipantCount(videoRoomId: Long, participantCount: Int) {
        videoRoomCache.updateIfPresent(videoRoomId) {
            it.copy(currentMembersCount = participantCount)
        }
    }

    /** Sets [VideoRoom.status] of the cached room, if it is cached. */
    fun updateVideoRoomStatus(videoRoomId: Long, videoRoomStatus: VideoRoomStatus) {
        videoRoomCache.updateIfPresent(videoRoomId) {
            it.copy(status = videoRoomStatus)
        }
    }
}
