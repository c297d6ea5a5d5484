/*
 * Checks that ChatMembersRepository learns about a member added outside the app through the
 * socket's member event. The test points the "socket" OkHttpClient at the stub server's port. It
 * then waits until the socket is connected and the server sees the user online, and loads a first
 * members page. Finally it posts the new member with a separate OkHttp call and polls the
 * repository until the new id appears.
 */
package chat

import app.chat3.ChatMembersRepository
import app.di4.StubApi
import app.repository2.CompanyRepository
import app.store.ProfileStore
import com.belbero.socket.SocketClient
import datapoint.Result
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/** The chat details module (chat.module, listed at startup): the members repository kept current by the socket's member events. */
@RunWith(RobolectricTestRunner::class)
class ChatModuleTest {
    private val stub = StubApi()
    private var socketClient: SocketClient? = null

    @After
    fun tearDown() {
        // The socket is closed and awaited before the stub scope is cancelled and the server
        // stops.
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aMemberAddedElsewhereReachesTheChatMembersThroughTheSocket() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token)
        // An interceptor rewrites each socket request's port to the stub server's and keeps the
        // rest of the URL.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(stub.server.port).build()).build())
        }.build()
        // This replaces the named single and must run before SocketClient is first resolved below,
        // so that the client uses this transport.
        loadKoinModules(module { single(named("socket")) { transport } })

        val me = stub.profile(token)
        // The profile is stored before the client is resolved; the online check below polls by
        // this user's id.
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        val client = koin.get<SocketClient>().also { socketClient = it }
        stub.call { client.connectionState().first { it } }
        // Being connected is not enough: the test also waits until the server lists the user as
        // online, so the later event has somewhere to go.
        stub.call { while (!stub.server.isOnline(me.id)) delay(20) }

        stub.buyLicences(token)
        val bob = (stub.call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success).value
        val members = koin.get<ChatMembersRepository>()
        // The first page is loaded while Ann is the chat's only member.
        val before = stub.call { members.fetchSnippets(30, null, chat.id, null, false) }.data!!.data.map { it.id }
        assertEquals(listOf(me.id), before)

        // Bob is added past the app (as from another device): only the members.added event can tell it.
        val request = Request.Builder().url("${stub.server.baseUrl}/api/v3/chats/${chat.id}/members")
            .post("""{"user_ids":[${bob.id}]}""".toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        // A fresh OkHttpClient is used rather than the app's, so the app can learn of the change
        // only through the socket.
        OkHttpClient().newCall(request).execute().close()

        // The page loaded before is answered from memory until the event drops it.
        val after = stub.call {
            // The loop polls every 20 ms until Bob's id shows up and has no count limit of its
            // own.
            var ids = before
            while (bob.id !in ids) {
                delay(20)
                ids = members.fetchSnippets(30, null, chat.id, null, false).data!!.data.map { it.id }
            }
            ids
        }
        // The ids are compared as sets, so the order of the members does not matter.
        assertEquals(setOf(me.id, bob.id), after.toSet())
    }
}
