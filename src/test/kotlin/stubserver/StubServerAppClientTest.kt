/*
 * Signs a user in on a StubServer over plain OkHttp posts, creates a workspace and a chat there,
 * then checks that the app's own Koin-provided Ktor HttpClient reads them back with the stored
 * token. The raw post helper drives the server's account, workspace and chat endpoints, and their
 * JSON answers are decoded with the app's Json so that each id and the jwt feed the next request.
 * Once the token is in IdTokenStore, an HttpSend interceptor points the client at the server's
 * real port. Its calls run through call, which keeps the Robolectric main looper turning until
 * they finish.
 */
package stubserver

import app.json.joda.createJson
import app.store.IdTokenStore
import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.Chat
import com.belbero.repository.account.model.auth.AuthResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The app's own API client (apiModule, its headers and JSON) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StubServerAppClientTest {
    /**
     * Port 0 lets the system pick any free port; the one taken is read back through server.port
     * and baseUrl.
     */
    private val server = StubServer().start(0)
    /**
     * Work from call runs on IO threads, off the main thread that callWhileLooping keeps idling;
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = createJson()
    private val http = OkHttpClient()

    /**
     * Sends a JSON POST to /api/v3/[path], adding the bearer header only when jwt is given and
     * user-id only when userId is given, and returns the body text whatever the status.
     */
    private fun post(path: String, body: String, jwt: String? = null, userId: Long? = null): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path").post(body.toRequestBody("application/json".toMediaType()))
            .apply { jwt?.let { header("Authorization", "Bearer $it") } }
            .apply { userId?.let { header("user-id", it.toString()) } }
            .build()
        // use closes the response after its body is read.
        return http.newCall(request).execute().use { it.body.string() }
    }

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T = scope.callWhileLooping(block)

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun theAppClientReadsBootstrapAndAChatWithTheSignedInToken() {
        // Order matters: the code must be requested before login, since lastCode reads the code
        // the server issued for that email.
        post("account/code", """{"email":"ann@example.test","reason":"login","retry":false}""")
        val auth = json.decodeFromString(AuthResponse.serializer(), post("account/login", """{"email":"ann@example.test","code":"${server.lastCode("ann@example.test")}"}"""))
        // The workspace needs the account id and jwt from login, and the chat needs that
        // workspace's profile id as its user-id header.
        val workspace = json.decodeFromString(Workspace.serializer(), post("workspaces", """{"account_id":${auth.accountId},"company_name":"Acme","timezone":"UTC"}""", auth.jwt))
        val chat = json.decodeFromString(Chat.serializer(), post("chats", """{"chat":{"name":"General"}}""", auth.jwt, workspace.profile.id))

        val koin = GlobalContext.get()
        // The stored token is what the app keeps after sign-in: the user id and the jwt.
        runBlocking { koin.get<IdTokenStore>().replaceData(IdToken(workspace.profile.id, auth.jwt!!)) }
        val client = koin.get<HttpClient>()
        // base_url names port 8080; this test's server took a free port.
        client.plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }

        // include[] is added twice so that one query asks for both profile and company; the two
        // assertions below read one each.
        val bootstrap = call { client.get("bootstrap") { parameter("include[]", "profile"); parameter("include[]", "company") }.body<Bootstrap>() }
        assertEquals(workspace.profile.id, bootstrap.profile.id)
        assertEquals("Acme", bootstrap.company.name)
        val read = call { client.get("chats/${chat.id}").body<Chat>() }
        assertEquals("General", read.name)
        assertEquals(true, read.isMember)
    }
}
