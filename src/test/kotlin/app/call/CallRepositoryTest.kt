package app.call

import app.di4.StubApi
import app.messenger.component.VideoCallTracker
import app.store.ProfileStore
import com.belbero.socket.SocketClient
import datapoint.Result
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import stubserver.joinVideoRoom
import stubserver.leaveVideoRoom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private var socket: SocketClient? = null

    @After
    fun tearDown() {
        socket?.let { client -> runBlocking { client.closeSocket().join() } }
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun whenTheLastParticipantLeavesTheRoomIsFinishedAndTheChatDropsIt() {
        val owner = api.newWorkspaceOwner("bob@example.test")
        val chat = api.newChat(owner, "General")
        val koin = api.koin(owner)
        val roomId = (call { CallRepository().loadVideoRoomToken(chat.id) } as Result.Success).data.roomId
        api.server.joinVideoRoom(roomId, owner.id)  // the media server reports Bob in the call
        // socket_url names port 8080; the app's "socket" OkHttp client is sent on to the stub's port.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(api.server.port).build()).build())
        }.build()
        loadKoinModules(module { single(named("socket")) { transport } })
        val me = api.profile(owner)
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        val client = koin.get<SocketClient>().also { socket = it }
        call { client.connectionState().first { it } }
        call { while (!api.server.isOnline(me.id)) delay(20) }
        // The chat's running call, as the chat screen and its message list follow it.
        val tracker = koin.get<VideoCallTracker>()
        assertEquals(roomId, call { tracker.getRoom(chat.id) }?.id)

        api.server.leaveVideoRoom(roomId, owner.id)

        assertEquals(null, call { tracker.observeRoom(chat.id).first { it == null } })
        assertTrue(api.server.withState { it.videoRooms.getValue(roomId).finished })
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
        // Nobody has joined it on the media server yet: it is not in progress.
        assertFalse(room.data.isInProgress)
        assertEquals(0, room.data.currentMembersCount)
    }
}
