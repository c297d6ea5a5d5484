package app.call.setup

import app.store.IdTokenStore
import com.belbero.calls.service.CallService
import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.Chat
import com.belbero.repository.account.model.auth.AuthResponse
import app.json.joda.createJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.callWhileLooping

/**
 * Setting up a call through the app's calls module: the setup view model loads the chat, the join
 * token and the room from the stub server, and joining starts and binds the call service with them.
 */
@RunWith(RobolectricTestRunner::class)
class SetupCallTest {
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

    private fun <T> call(block: suspend () -> T): T = scope.callWhileLooping(block)

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun joiningStartsAndBindsTheCallService() {
        post("account/code", """{"email":"ann@example.test","reason":"login","retry":false}""")
        val auth = json.decodeFromString(AuthResponse.serializer(), post("account/login", """{"email":"ann@example.test","code":"${server.lastCode("ann@example.test")}"}"""))
        val workspace = json.decodeFromString(Workspace.serializer(), post("workspaces", """{"account_id":${auth.accountId},"company_name":"Acme","timezone":"UTC"}""", auth.jwt))
        val chat = json.decodeFromString(Chat.serializer(), post("chats", """{"chat":{"name":"General"}}""", auth.jwt, workspace.profile.id))

        val koin = GlobalContext.get()
        runBlocking { koin.get<IdTokenStore>().replaceData(IdToken(workspace.profile.id, auth.jwt!!)) }
        // base_url names port 8080; this test's server took a free port.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }

        val viewModel = koin.get<SetupCallViewModel> { parametersOf(chat.id) }
        val token = call { viewModel.roomTokenState.filterNotNull().first() }
        val room = call { viewModel.roomState.filterNotNull().first() }
        assertEquals(token.roomId, room.id)
        assertTrue(room.isInProgress)
        assertEquals(chat.id, call { viewModel.chatState.filterNotNull().first() }.id)

        call { viewModel.connect().join() }

        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started = app.nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        assertEquals(token.token, started.getStringExtra("com.belbero.calls.EXTRA_TOKEN"))
        assertEquals(token.roomId, started.getLongExtra("com.belbero.calls.EXTRA_ROOM_ID", -1))
        assertEquals(chat.id, started.getLongExtra("com.belbero.calls.EXTRA_CHAT_ID", -1))
        assertEquals("General", started.getStringExtra("com.belbero.calls.EXTRA_CHAT_NAME"))
        // The view model binds to the service it started, to follow the call's state.
        assertTrue(app.boundServiceConnections.contains(viewModel.serviceConnection))
    }
}
