/*
 * Helpers for LiveKit calls: they read the room out of a connection-state flow, build RoomInfo
 * from intent extras, derive numeric user ids from participants and create the pending intent that
 * targets CallService. participantUserId is the shared source of ids, and both
 * remoteParticipantIds and findOrCreateParticipantState depend on it. Changing how it parses ids
 * changes both the emitted id lists and the task lookup.
 */
package app.calls.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.extensions.android.immutableFlag
import app.phone.collectFirst
import call.room.ConnectionState
import call.room.RoomInfo
import com.belbero.calls.service.CallService
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.util.flow
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import loaders.chat.UserTask

/**
 * Drops every state that is not Connected, passes the rest to collectFirst and returns the room of
 * the value it yields.
 */
suspend fun MutableStateFlow<ConnectionState>.awaitRoom(): Room {
    return filterIsInstance<ConnectionState.Connected>().collectFirst().room
}

fun Intent.callInfoFromIntent(localUserId: Long): RoomInfo {
    // A missing chat or room id becomes -1 and a missing chat name becomes an empty string, while
    // the avatar url and letters stay null.
    val chatId = getLongExtra("com.belbero.calls.EXTRA_CHAT_ID", -1L)
    val roomId = getLongExtra("com.belbero.calls.EXTRA_ROOM_ID", -1L)
    val chatName = getStringExtra("com.belbero.calls.EXTRA_CHAT_NAME") ?: ""
    val avatarUrl = getStringExtra("com.belbero.calls.EXTRA_CHAT_AVATAR")
    val avatarLetters = getStringExtra("com.belbero.calls.EXTRA_CHAT_LETTERS")
    val avatarColor = AvatarColor.from(getStringExtra("com.belbero.calls.EXTRA_CHAT_COLOR"))

    // The token is the only extra that is required: without it the function throws
    // IllegalArgumentException instead of returning a RoomInfo.
    val token = getStringExtra("com.belbero.calls.EXTRA_TOKEN")
        ?: throw IllegalArgumentException("Как вы собираетесь подключаться к LiveKit без токена?")

    return RoomInfo(
        roomId = roomId,
        chatId = chatId,
        chatName = chatName,
        chatAvatarImage = AvatarImage(
            url = avatarUrl,
            letters = avatarLetters,
            color = avatarColor
        ),
        token = token,
        userId = localUserId
    )
}

/**
 * A participant with no recorded speaking time reports 0, so callers can compare values without a
 * null check.
 */
val Participant.lastSpokeAtOrZero: Long
    get() = lastSpokeAt ?: 0L

/**
 * Tries a numeric userId attribute first, and a non-numeric attribute falls through. Next it tries
 * the leading number of the identity split on hyphens: identity 42-abc gives 42, while 0-x or
 * abc-1 fails and falls through.
 */
fun Participant.participantUserId(): Long {
    val fromMetadata = attributes["userId"]
    if (fromMetadata != null) {
        fromMetadata.toLongOrNull()?.let { return it }
    }

    identity
        ?.value
        ?.split("-")
        ?.firstOrNull()
        ?.toLongOrNull()
        ?.takeIf { it > 0 }
        ?.let { return it }

    // Falls back to a random id when none can be parsed
    return -Random.nextLong()
}

/**
 * Re-emits on each change of remoteParticipants, drops ids equal to -1 and appends the local
 * user's id last, so a list is never empty.
 */
fun Room.remoteParticipantIds(localUserId: Long): Flow<List<Long>> =
    this::remoteParticipants.flow.map { value ->
        value.values
            .mapNotNull { it.participantUserId().takeIf { it != -1L } } + localUserId
    }

fun createServicePendingIntent(
    context: Context,
    action: String,
): PendingIntent {
    // Request code 0 and a single component are shared, so intents that differ only by action stay
    // distinct because the action takes part in PendingIntent matching.
    return PendingIntent.getService(
        context,
        0,
        Intent(context, CallService::class.java).setAction(action),
        immutableFlag
    )
}

/**
 * Matches on the derived participant id; when no task matches, it builds a new UserTask that is
 * not added to the list.
 */
fun List<UserTask>.findOrCreateParticipantState(participant: Participant): UserTask {
    return this.firstOrNull {
        it.userId == participant.participantUserId()
    } ?: UserTask(participant.participantUserId())
}

/**
 * Reads the current value once without waiting and gives null unless that value is Connected.
 */
val MutableStateFlow<ConnectionState>.room
    get() = value.let {
        it as? ConnectionState.Connected
    }?.room
