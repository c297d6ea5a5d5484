package app.call

import app.di4.StubApi
import datapoint.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.callWhileLooping

/** Setting up a call: the join token of a chat's video room and the room itself, from the stub server. */
@RunWith(RobolectricTestRunner::class)
class CallRepositoryTest {
    private val api = StubApi()

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T = api.scope.callWhileLooping(block)

    @After
    fun tearDown() {
        api.stop()
    }

    @Test
    fun joinTokenAndRoomOfAChat() {
        val owner = api.newWorkspaceOwner("ann@example.test")
        val chat = api.newChat(owner, "General")
        api.koin(owner)
        val repository = CallRepository()

        val token = call { repository.loadVideoRoomToken(chat.id) }
        assertTrue(token.toString(), token is Result.Success)
        val roomId = (token as Result.Success).data.roomId
        assertTrue(token.data.token.isNotEmpty())

        // A second join goes to the same running room.
        assertEquals(roomId, (call { repository.loadVideoRoomToken(chat.id) } as Result.Success).data.roomId)
        assertEquals(roomId, (call { repository.loadVideoRoomIdByChatId(chat.id) } as Result.Success).data)

        val room = call { repository.retrieveVideoRoomById(roomId) }
        assertTrue(room.toString(), room is Result.Success)
        assertEquals(chat.id, (room as Result.Success).data.chatId)
        assertTrue(room.data.isInProgress)
        assertEquals(1, room.data.currentMembersCount)
    }
}
