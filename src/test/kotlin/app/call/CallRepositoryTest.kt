package app.call

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import app.json.joda.createJson
import app.store.IdTokenStore
import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.call.VideoRoom
import com.belbero.model.chat.Chat
import com.belbero.repository.account.model.auth.AuthResponse
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import stubserver.callWhileLooping

/** Setting up a call: the join token of a chat's video room and the room itself, from the stub server. */
@RunWith(RobolectricTestRunner::class)
class CallRepositoryTest {
    private val server = StubServer().start(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = createJson()
    private val http = OkHttpClient()

    private fun post(path: String, body: String, jwt: String? = null, userId: Long? = null): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path").post(body.toRequestBody("application/json".toMediaType()))
            .apply { jwt?.let { header("Authorization", "Bearer $it") } }
            .apply { userId?.let { header("user-id", it.toString()) } }
            .build()
        return http.newCall(request).execute().use { it.body.string() }
    }

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T = scope.callWhileLooping(block)

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun joinTokenAndRoomOfAChat() {
        post("account/code", """{"email":"ann@example.test","reason":"login","retry":false}""")
        val auth = json.decodeFromString(AuthResponse.serializer(), post("account/login", """{"email":"ann@example.test","code":"${server.lastCode("ann@example.test")}"}"""))
        val workspace = json.decodeFromString(Workspace.serializer(), post("workspaces", """{"account_id":${auth.accountId},"company_name":"Acme","timezone":"UTC"}""", auth.jwt))
        val chat = json.decodeFromString(Chat.serializer(), post("chats", """{"chat":{"name":"General"}}""", auth.jwt, workspace.profile.id))

        val app = RuntimeEnvironment.getApplication()
        // The video room cache as app.di6's calls module registers it (that module is not in the build yet).
        loadKoinModules(module {
            single { IdTokenStore(app, Json, scope) }
            single<LongKeyCache<VideoRoom>>(named(VideoRoom::class.qualifiedName ?: "")) {
                createLongKeyCache(VideoRoom::class, expirySeconds = 1200, capacity = -1)
            }
        })
        val koin = GlobalContext.get()
        runBlocking { koin.get<IdTokenStore>().replaceData(IdToken(workspace.profile.id, auth.jwt!!)) }
        // base_url names port 8080; this test's server took a free port.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }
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
