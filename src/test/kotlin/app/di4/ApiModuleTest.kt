/*
 * Exercises the HttpClient from Koin against a JDK HttpServer on a loopback port the OS picks.
 * start installs a handler that records the request's headers and path and answers with a fixed
 * code and a JSON body. It then stores the token in IdTokenStore and intercepts HttpSend to record
 * the URL and redirect the port. call runs each request on an IO scope while pumping the
 * Robolectric main looper. The tests check the api/v3 path and the app headers. They also check
 * that a 401 either starts MainActivity with BlockingInfo or, for user id -1, starts nothing.
 */
package app.di4

import android.app.Application
import android.os.Looper
import app.model.BlockingInfo
import app.store.IdTokenStore
import com.belbero.model.bootstrap.IdToken
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's API client from apiModule, talking to a local server. */
@RunWith(RobolectricTestRunner::class)
class ApiModuleTest {

    /**
     * Port 0 lets the OS choose a free port. A backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set on the server's handler thread and read by the test only after call has returned.
     */
    private var seenHeaders: Headers? = null
    private var seenPath: String? = null
    private var sentUrl: String? = null
    private lateinit var client: HttpClient

    private fun start(token: IdToken, code: Int, body: String) {
        server.createContext("/") { exchange ->
            seenHeaders = exchange.requestHeaders
            seenPath = exchange.requestURI.path
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val koin = GlobalContext.get()
        // runBlocking makes the token write complete before any request is sent.
        runBlocking { koin.get<IdTokenStore>().replaceData(token) }
        client = koin.get()
        // The client aims at the base_url resource; the request is sent on to this test's port.
        client.plugin(HttpSend).intercept { request ->
            sentUrl = request.url.buildString()
            // Only the port is rewritten; host and path stay as the client built them. Because
            // sentUrl is captured before this line, it still shows the configured port.
            request.url.port = server.address.port
            execute(request)
        }
    }

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): Result<T> {
        val deferred = scope.async { runCatching { block() } }
        // Each pass advances the paused main looper by 10 ms, so work that the request posts to
        // the main thread can run. Without this, such a request would never complete.
        while (!deferred.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        // A last idle runs anything posted as the call finished, such as the activity start that
        // the 401 test looks for.
        shadowOf(Looper.getMainLooper()).idle()
        // The deferred is already complete here, and runCatching has put any failure into the
        // Result, so this only unwraps it.
        return runBlocking { deferred.await() }
    }

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun requestsGoUnderApiV3WithTheAppHeaders() {
        start(IdToken(7, "jwt-7"), 200, """{"ok":true}""")

        val body = call { client.get("users").bodyAsText() }.getOrThrow()

        assertEquals("""{"ok":true}""", body)
        // The relative path "users" is resolved under /api/v3 against the configured host and port
        // 8080, as recorded before the port rewrite.
        assertEquals("http://127.0.0.1:8080/api/v3/users", sentUrl)
        assertEquals("/api/v3/users", seenPath)
        val headers = seenHeaders!!
        assertEquals("Bearer jwt-7", headers.getFirst("Authorization"))
        assertEquals("7", headers.getFirst("user-id"))
        assertEquals("3.14", headers.getFirst("x-version"))
        assertEquals("android", headers.getFirst("platform"))
        assertEquals("true", headers.getFirst("x-api"))
        // Only the shape of User-Agent is checked: three parts joined by "; ".
        assertEquals(3, headers.getFirst("User-Agent").split("; ").size)
    }

    @Test
    fun unauthorizedAnswerOpensTheAppWithBlockingInfo() {
        start(IdToken(7, "jwt-7"), 401, """{"errors":[]}""")

        val result = call { client.get("profile").bodyAsText() }

        assertTrue(result.exceptionOrNull() is ClientRequestException)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.belbero.pachca.MainActivity", intent.component?.className)
        assertTrue(intent.getBooleanExtra("co.quateto.navigation.EXTRA_IMMEDIATE", false))
        // The extras need a class loader that knows BlockingInfo before the Parcelable can be read
        // back.
        intent.setExtrasClassLoader(BlockingInfo::class.java.classLoader)
        assertTrue(intent.getParcelableExtra<BlockingInfo>("co.quateto.navigation.EXTRA_DEEPLINK") is BlockingInfo)
    }

    @Test
    fun unauthorizedAnswerWithoutSignedInUserOpensNothing() {
        // With an id of -1, the same 401 is expected to fail the call without starting any
        // activity.
        start(IdToken(-1, "jwt"), 401, "{}")

        val result = call { client.get("profile").bodyAsText() }

        assertTrue(result.exceptionOrNull() is ClientRequestException)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
