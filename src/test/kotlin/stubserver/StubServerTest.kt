package stubserver

import app.json.joda.createJson
import com.belbero.model.account.OtpSecret
import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.chat.Chat
import com.belbero.model.message.Message
import com.belbero.model.receipt.ReceiptData
import com.belbero.networking.ApiErrors
import com.belbero.repository.account.model.auth.AuthResponse
import io.socket.client.Ack
import io.socket.client.IO
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private val json = createJson()

    private class Reply(val code: Int, val body: String)

    @Before
    fun setUp() {
        server = StubServer().start(0)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun call(method: String, path: String, body: String? = null, jwt: String? = null, userId: Long? = null): Reply {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else "{}".toRequestBody("application/json".toMediaType()))
            .apply { jwt?.let { header("Authorization", "Bearer $it") } }
            .apply { userId?.let { header("user-id", it.toString()) } }
            .build()
        return http.newCall(request).execute().use { Reply(it.code, it.body.string()) }
    }

    private fun signIn(email: String): AuthResponse {
        assertEquals(200, call("POST", "account/code", """{"email":"$email","reason":"login","retry":false}""").code)
        val code = server.lastCode(email)!!
        val reply = call("POST", "account/login", """{"email":"$email","code":"$code"}""")
        assertEquals(reply.body, 200, reply.code)
        return json.decodeFromString(AuthResponse.serializer(), reply.body)
    }

    private fun newWorkspace(email: String, company: String): Pair<String, Workspace> {
        val auth = signIn(email)
        val reply = call("POST", "workspaces", """{"account_id":${auth.accountId},"company_name":"$company","timezone":"UTC"}""", auth.jwt)
        return auth.jwt!! to json.decodeFromString(Workspace.serializer(), reply.body)
    }

    @Test
    fun signInByMailedCodeThenBootstrapWithTheToken() {
        val auth = signIn("ann@example.test")
        assertTrue(auth.isNew)
        val workspace = json.decodeFromString(
            Workspace.serializer(),
            call("POST", "workspaces", """{"account_id":${auth.accountId},"company_name":"Acme","timezone":"UTC"}""", auth.jwt).body,
        )

        val reply = call("GET", "bootstrap?include[]=profile&include[]=user&include[]=company", jwt = auth.jwt, userId = workspace.profile.id)
        assertEquals(200, reply.code)
        val bootstrap = json.decodeFromString(Bootstrap.serializer(), reply.body)
        assertEquals(workspace.profile.id, bootstrap.profile.id)
        assertEquals("Acme", bootstrap.company.name)
        // The socket connects with the token that bootstrap hands out.
        assertEquals(auth.jwt, bootstrap.profile.jwt)
        // A code is good once.
        val again = call("POST", "account/login", """{"email":"ann@example.test","code":"${server.lastCode("ann@example.test")}"}""")
        assertEquals(422, again.code)
    }

    @Test
    fun missingForgedOrForeignTokenGets401() {
        val (jwt, workspace) = newWorkspace("ann@example.test", "Acme")
        val (otherJwt, _) = newWorkspace("bob@example.test", "Other")
        assertEquals(401, call("GET", "bootstrap", userId = workspace.profile.id).code)
        assertEquals(401, call("GET", "bootstrap", jwt = jwt.dropLast(2) + "xx", userId = workspace.profile.id).code)
        // A valid token of another account can't act as this workspace's user.
        assertEquals(401, call("GET", "bootstrap", jwt = otherJwt, userId = workspace.profile.id).code)
        assertEquals(200, call("GET", "bootstrap", jwt = jwt, userId = workspace.profile.id).code)
    }

    @Test
    fun tooManyCodesGet429() {
        repeat(CODES_PER_WINDOW) {
            assertEquals(200, call("POST", "account/code", """{"email":"ann@example.test","reason":"login","retry":true}""").code)
        }
        assertEquals(429, call("POST", "account/code", """{"email":"ann@example.test","reason":"login","retry":true}""").code)
    }

    @Test
    fun twoFactorAsksForTheOtpAndRejectsAWrongOne() {
        val auth = signIn("ann@example.test")
        val secret = json.decodeFromString(OtpSecret.serializer(), call("POST", "accounts/${auth.accountId}/two_factor_auth/generate", jwt = auth.jwt).body)
        assertTrue(secret.url.contains(secret.secret))
        val enabled = call("POST", "accounts/${auth.accountId}/two_factor_auth", """{"pin_code":"${server.currentOtp(auth.accountId)}"}""", auth.jwt)
        assertEquals(200, enabled.code)

        assertEquals(200, call("POST", "account/code", """{"email":"ann@example.test","reason":"login","retry":false}""").code)
        val code = server.lastCode("ann@example.test")
        val challenge = json.decodeFromString(AuthResponse.serializer(), call("POST", "account/login", """{"email":"ann@example.test","code":"$code"}""").body)
        assertEquals("require_otp_2fa", challenge.reason)
        assertNull(challenge.jwt)

        val wrong = call("POST", "account/login", """{"email":"ann@example.test","code":"$code","otp_attempt":"000000x"}""")
        assertEquals(422, wrong.code)
        assertEquals("otp_attempt", json.decodeFromString(ApiErrors.serializer(), wrong.body).errors.single().key)

        val right = call("POST", "account/login", """{"email":"ann@example.test","code":"$code","otp_attempt":"${server.currentOtp(auth.accountId)}"}""")
        assertNotNull(json.decodeFromString(AuthResponse.serializer(), right.body).jwt)
    }

    @Test
    fun billingAlwaysAnswersUnpaidAndResumingAnEmployeeIsRefused() {
        val (jwt, workspace) = newWorkspace("ann@example.test", "Acme")
        val me = workspace.profile.id
        val receipt = json.decodeFromString(ReceiptData.serializer(), call("GET", "billing/account", jwt = jwt, userId = me).body)
        assertFalse(receipt.payed)
        assertEquals(0, receipt.receipt.availableLicenses())

        val invited = call("POST", "employees", """{"emails":["bob@example.test"],"company_role":"user"}""", jwt, me)
        val bobId = JSONObject(invited.body).getJSONArray("data").getJSONObject(0).getLong("id")
        assertEquals(200, call("PUT", "panel/employees/$bobId/disable", jwt = jwt, userId = me).code)
        assertEquals(402, call("PUT", "panel/employees/$bobId/enable", jwt = jwt, userId = me).code)
    }

    @Test
    fun messageSentOverHttpArrivesAsSocketEventOnTheOtherClient() {
        val (annJwt, workspace) = newWorkspace("ann@example.test", "Acme")
        val ann = workspace.profile.id
        call("POST", "employees", """{"emails":["bob@example.test"],"company_role":"user"}""", annJwt, ann)
        // Bob signs in with the mailed code and finds the workspace he was invited to.
        val bobAuth = signIn("bob@example.test")
        val bob = JSONObject(call("GET", "workspaces", jwt = bobAuth.jwt).body)
            .getJSONArray("data").getJSONObject(0).getJSONArray("workspaces").getJSONObject(0).getJSONObject("profile").getLong("id")
        val chat = json.decodeFromString(Chat.serializer(), call("POST", "chats", """{"chat":{"name":"General","member_ids":["$bob"]}}""", annJwt, ann).body)
        val bobProfile = json.decodeFromString(Bootstrap.serializer(), call("GET", "bootstrap?include[]=profile", jwt = bobAuth.jwt, userId = bob).body).profile

        val events = LinkedBlockingQueue<JSONObject>()
        val subscribed = LinkedBlockingQueue<Any>()
        val socket = IO.socket(server.baseUrl, IO.Options().apply {
            transports = arrayOf("websocket")
            query = "token=${bobProfile.jwt}&workspace_ids=${bobProfile.workspaceIds?.joinToString(",")}&device_id=d1"
            forceNew = true
        })
        socket.on("activity") { args -> events.add(args[0] as JSONObject) }
        socket.on("connect") {
            socket.emit("device_subscription", "/device/${bobProfile.token}", "d1", false, Ack { subscribed.add(it.firstOrNull() ?: "") })
        }
        socket.connect()
        try {
            assertEquals(true, subscribed.poll(10, TimeUnit.SECONDS))
            val sent = json.decodeFromString(
                Message.serializer(),
                call("POST", "messages?chat_id=${chat.id}", """{"chat_id":${chat.id},"kind":0,"message":{"text":"hi Bob","uuid":"u-1","markup":[]}}""", annJwt, ann).body,
            )
            val event = generateSequence { events.poll(10, TimeUnit.SECONDS) }.first { it.getString("key") == "message.created" }
            assertEquals(sent.id, event.getJSONObject("trackable").getLong("message_id"))
            assertEquals(chat.id, event.getJSONObject("trackable").getLong("chat_id"))
            // Bob reads the same message in the chat's page.
            val page = json.decodeFromString(ListSerializer(Message.serializer()), call("GET", "messages?chat_id=${chat.id}&per=30", jwt = bobAuth.jwt, userId = bob).body)
            assertEquals(listOf("hi Bob"), page.map { it.text })

            // Ann's own socket reports typing in the chat; Bob, subscribed to it, sees it.
            socket.emit("subscribe", "/chat/${chat.id}${chat.token}")
            val annSocket = IO.socket(server.baseUrl, IO.Options().apply {
                transports = arrayOf("websocket")
                query = "token=$annJwt&device_id=d2"
                forceNew = true
            })
            annSocket.on("connect") {
                annSocket.emit("subscribe", "/chat/${chat.id}${chat.token}")
                annSocket.emit("typing", JSONObject(mapOf("chat_id" to chat.id, "roomName" to "/chat/${chat.id}${chat.token}", "user" to ann, "user_name" to "Ann")))
            }
            annSocket.connect()
            try {
                val typing = generateSequence { events.poll(10, TimeUnit.SECONDS) }.first { it.getString("key") == "typing" }
                assertEquals(ann, typing.getLong("user"))
            } finally {
                annSocket.close()
            }
        } finally {
            socket.close()
        }
    }

    @Test
    fun scheduledDraftIsSentAsAMessageWhenItsTimeComes() {
        val (jwt, workspace) = newWorkspace("ann@example.test", "Acme")
        val me = workspace.profile.id
        val chat = json.decodeFromString(Chat.serializer(), call("POST", "chats", """{"chat":{"name":"Plans"}}""", jwt, me).body)
        // The app sends the time as a UTC cron string; this minute is due at once.
        val now = org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC)
        val cron = "${now.minuteOfHour} ${now.hourOfDay} ${now.dayOfMonth} ${now.monthOfYear} *"
        val saved = call("POST", "drafts", """{"draft":{"chat_id":${chat.id},"text":"later","markup":[],"files":[],"schedule":"$cron"}}""", jwt, me)
        assertEquals(200, saved.code)
        val sent = generateSequence {
            Thread.sleep(200)
            json.decodeFromString(ListSerializer(Message.serializer()), call("GET", "messages?chat_id=${chat.id}", jwt = jwt, userId = me).body)
        }.take(50).first { it.isNotEmpty() }
        assertEquals(listOf("later"), sent.map { it.text })
        assertEquals("[]", JSONObject(call("GET", "drafts?type=scheduled", jwt = jwt, userId = me).body).getJSONArray("data").toString())
    }

    @Test
    fun messagesPageByCursorAndEditDeleteAndReactionsChangeThem() {
        val (jwt, workspace) = newWorkspace("ann@example.test", "Acme")
        val me = workspace.profile.id
        val chat = json.decodeFromString(Chat.serializer(), call("POST", "chats", """{"chat":{"name":"Notes"}}""", jwt, me).body)
        val ids = (1..5).map { n ->
            json.decodeFromString(Message.serializer(), call("POST", "messages?chat_id=${chat.id}", """{"chat_id":${chat.id},"kind":0,"message":{"text":"m$n","markup":[]}}""", jwt, me).body).id
        }
        fun page(query: String) = json.decodeFromString(ListSerializer(Message.serializer()), call("GET", "messages?chat_id=${chat.id}&$query", jwt = jwt, userId = me).body).map { it.text }
        assertEquals(listOf("m4", "m5"), page("per=2"))
        assertEquals(listOf("m2", "m3"), page("per=2&direction=early&message_id=${ids[3]}"))
        assertEquals(listOf("m5"), page("per=2&direction=later&message_id=${ids[3]}"))

        call("PUT", "messages/${ids[0]}?chat_id=${chat.id}", """{"chat_id":${chat.id},"kind":0,"message":{"text":"edited","markup":[]}}""", jwt, me)
        call("DELETE", "messages/${ids[1]}", jwt = jwt, userId = me)
        call("POST", "reactions", """{"code":"👍","message_id":${ids[2]},"name":"thumbsup"}""", jwt, me)
        val byIds = json.decodeFromString(ListSerializer(Message.serializer()), call("GET", "messages?ids[]=${ids[0]}&ids[]=${ids[1]}&ids[]=${ids[2]}", jwt = jwt, userId = me).body)
        assertEquals("edited", byIds[0].text)
        assertNotNull(byIds[0].editedAt)
        assertNotNull(byIds[1].deletedAt)
        assertEquals(listOf("👍"), byIds[2].reactions.map { it.code })
    }
}
