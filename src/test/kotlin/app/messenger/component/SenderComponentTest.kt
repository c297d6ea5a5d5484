package app.messenger.component

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import actions2.NoOpAction
import app.di4.StubApi
import app.json.joda.createJson
import app.message.task.CountProvider
import app.message.task.MarkupContent
import app.repository2.BootstrapRepository
import app.sender.OutboxQueue
import com.belbero.messenger.sender.background.SenderService
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.LinkAttributes
import com.belbero.model.message.LinkMarkupEntry
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.Message
import com.belbero.socket.SocketClient
import com.belbero.socket.model.EventKey
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.joda.time.DateTime
import org.json.JSONObject
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubState
import stubserver.string
import transferowner2.asTask

/**
 * Text typed into the chat's composer and sent goes through the outbox to the stub server, and the
 * composer is emptied; the composer's edit and reply modes send the edit and the reply's parent.
 */
@RunWith(RobolectricTestRunner::class)
class SenderComponentTest {
    private val stub = StubApi()
    private val json = createJson()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    /** The chat's composer as createMessageComposer joins it (its draft read in), with what the chat module declares for it. */
    private fun <T> withComposer(chatId: Long, block: (MessageComposer, ChatParameters) -> T): T {
        val parameters = ChatParameters.PlainChat(chatId)
        // The chat components' scope joins the composer as createMessageComposer does.
        val scopes = ComponentScopeProvider()
        val composer: MessageComposer = CommonSenderComponent(parameters, scopes, ActionsComponentImpl(scopes))
        try {
            composer.handleSharedContent(null, null)
            stub.call { composer.sendEvents.await() }
            return block(composer, parameters)
        } finally {
            scopes.job.cancel()
        }
    }

    /**
     * The outbox's service sends what the composer queued for the chat, until [arrived] holds on the
     * server and the chat's outbox is empty (the composer's enqueue may still be running when it starts).
     */
    private fun deliver(parameters: ChatParameters, arrived: (StubState) -> Boolean) {
        val outbox = GlobalContext.get().get<OutboxQueue>()
        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            stub.call { while (!stub.server.withState(arrived) || outbox.fetchMessages(parameters).isNotEmpty()) delay(20) }
        } finally {
            service.onDestroy()
        }
    }

    @Test
    fun aComposedMessageReachesTheServer() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        stub.koin(token)
        withComposer(chat.id) { composer, parameters ->
            composer.updateContent(MarkupContent("Hello from the composer", emptyList()))
            var sent: Message? = null
            composer.setOnNewMessageListener { sent = it }
            stub.call { while (sent == null) delay(20) }
            assertEquals("", composer.draftState.value?.markupContent?.content)
            deliver(parameters) { state -> state.messages.values.any { it.chatId == chat.id && it.text == "Hello from the composer" } }
        }
    }

    @Test
    fun aMessageEditedInTheComposerGetsItsNewTextOnTheServerAndAnUpdateEvent() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "General")
        val original = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "lunch at 12"))
        val koin = stub.koin(ann)
        val events = stub.socketEvents(koin, ann)
        withComposer(chat.id) { composer, parameters ->
            // The message sheet's "edit" (MessageActions' edit action): the message goes into the composer.
            stub.call { composer.sendMessage(original.asTask(stub.scope, koin)) }
            assertEquals("lunch at 12", composer.draftState.value?.markupContent?.content)
            composer.updateContent(MarkupContent("lunch at 1", emptyList()))
            composer.setOnNewMessageListener { }
            stub.call { while (composer.draftState.value?.attachedMessage != null) delay(20) }
            deliver(parameters) { state -> state.messages.getValue(original.id).text == "lunch at 1" }
        }
        assertNotNull(stub.server.withState { state -> state.messages.getValue(original.id).editedAt })
        stub.call { while (events.none { it.key == EventKey.MESSAGE_UPDATED }) delay(20) }
    }

    @Test
    fun aReplySentFromTheComposerCarriesTheMessageItAnswers() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "General")
        val question = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "who is in?"))
        val koin = stub.koin(ann)
        withComposer(chat.id) { composer, parameters ->
            // The message sheet's "reply": the message is attached to the composer.
            stub.call { composer.retrySend(question.asTask(stub.scope, koin)) }
            composer.updateContent(MarkupContent("me", emptyList()))
            var sent: Message? = null
            composer.setOnNewMessageListener { sent = it }
            stub.call { while (sent == null) delay(20) }
            assertEquals(question.id, sent?.parentMessageId)
            deliver(parameters) { state -> state.messages.values.any { it.chatId == chat.id && it.text == "me" && it.parentMessageId == question.id } }
        }
    }

    @Test
    fun aTypedLinksPreviewComesFromTheServer() {
        val token = stub.newWorkspaceOwner("bob@example.test")
        val chat = stub.newChat(token, "General")
        stub.koin(token)
        withComposer(chat.id) { composer, _ ->
            // A link typed into the composer (the input's link span becomes a link markup entry).
            val text = "see https://www.example.com/docs"
            composer.updateContent(MarkupContent(text, listOf(LinkMarkupEntry(4, text.length, MarkupStyle.LINK, LinkAttributes("https://www.example.com/docs")))))
            val preview = stub.call {
                while (composer.attachments.value.orEmpty().singleOrNull()?.hasData() != true) delay(20)
                composer.attachments.value!!.single().currentValue
            }
            // The server's preview names the domain (the one made on the device from the link alone is titled "/docs").
            assertEquals("example.com", preview?.title)
            assertEquals("https://www.example.com/docs", preview?.originalLink)
        }
    }

    @Test
    fun aScheduledMessageIsCountedForItsChatThenSentNow() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "General")
        stub.koin(ann)
        fun scheduled() = stub.server.withState { state -> state.drafts.values.filter { it.body.string("schedule") != null }.map { it.id } }
        withComposer(chat.id) { composer, parameters ->
            // The composer's "schedule" with the time picked two hours ahead.
            GlobalContext.get().get<OutboxQueue>()
            composer.updateContent(MarkupContent("standup notes", emptyList()))
            // The user picks the time meanwhile; the composer has kept the text as the chat's draft.
            stub.call { while ((composer as CommonSenderComponent).draftsStore.fetchDraft()?.text != "standup notes") delay(20) }
            // The draft was pushed already (the user left the chat and came back): it has its server id.
            stub.call { (composer as CommonSenderComponent).saveDraft() }
            assertEquals(NoOpAction, stub.call { composer.computeNextSend(DateTime.now().plusHours(2)) })
            assertEquals("", composer.draftState.value?.markupContent?.content)
            val draftId = scheduled().single()
            // Leaving the chat saves what the composer holds: nothing, so no ordinary draft keeps the text.
            stub.call { (composer as CommonSenderComponent).saveDraft() }
            assertEquals("", composer.draftState.value?.markupContent?.content)
            assertEquals(null, stub.call { (composer as CommonSenderComponent).draftsStore.fetchDraft() }?.text?.ifEmpty { null })
            assertEquals(listOf(draftId), stub.server.withState { state -> state.drafts.values.filter { it.body.string("text") == "standup notes" }.map { it.id } })

            // The chat's scheduled row counts it.
            val row = ScheduledComponentImpl(parameters, ComponentScopeProvider())
            row.loadScheduledData()
            stub.call { while (row.scheduledState.value == null) delay(20) }
            assertEquals(draftId, (row.scheduledState.value as CountProvider.SingleCount).draftId)

            // Opened from the row into the composer and sent now: the message is sent and the schedule is gone.
            stub.call { composer.removeDraft(draftId) }
            assertEquals("standup notes", composer.draftState.value?.markupContent?.content)
            assertEquals(NoOpAction, stub.call { composer.getSendSchedule() })
            deliver(parameters) { state -> state.messages.values.any { it.chatId == chat.id && it.text == "standup notes" } }
            assertEquals(emptyList<Long>(), scheduled())
        }
    }

    @Test
    fun typingInTheComposerIsReportedToTheOthersInTheChat() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val bob = stub.newColleague(ann, "bob@example.test")
        val chat = stub.newChat(ann, "General", listOf(bob.id))
        val koin = stub.koin(ann)
        stub.socketEvents(koin, ann)
        stub.call { koin.get<BootstrapRepository>().fetchBootstrap(true) }
        // Ann has the chat open: the chat screen subscribes her socket to it.
        koin.get<SocketClient>().chatSubscribe(chat.id, chat.token)
        // Bob has the chat open on his device: his socket is in the chat's room.
        val heard = CopyOnWriteArrayList<JSONObject>()
        val bobsSocket = IO.socket(stub.server.baseUrl, IO.Options().apply { path = "/socket.io/"; query = "token=${bob.jwt}"; transports = arrayOf("websocket") })
        bobsSocket.on("activity") { heard += it[0] as JSONObject }
        bobsSocket.on(Socket.EVENT_CONNECT) { bobsSocket.emit("subscribe", "/chat/${chat.id}${chat.token}") }
        bobsSocket.connect()
        try {
            withComposer(chat.id) { composer, _ ->
                // The chat screen starts the reports (MessageComposer.discardDraft); Ann keeps typing.
                composer.discardDraft()
                var text = ""
                stub.call {
                    // The report names its sender, the signed-in user that the bootstrap stored.
                    while (heard.none { it.optString("key") == "typing" && it.optLong("chat_id") == chat.id && it.optLong("user") == ann.id }) {
                        text += "a"
                        composer.updateContent(MarkupContent(text, emptyList()))
                        delay(100)
                    }
                }
            }
        } finally {
            bobsSocket.close()
        }
    }

    @Test
    fun aFilePickedInTheComposerIsUploadedAndSentWithTheMessage() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "General")
        stub.koin(ann)
        // The device's network is validated Wi-Fi, so the upload does not wait for one.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        withComposer(chat.id) { composer, parameters ->
            GlobalContext.get().get<OutboxQueue>()
            // A file picked with the composer's attach button, sent as a file.
            val picked = File(RuntimeEnvironment.getApplication().cacheDir, "minutes.txt").apply { writeText("notes of the day") }
            stub.call { composer.attachFiles(listOf(Uri.fromFile(picked)), sendAsFile = true) }
            stub.call { while (composer.draftState.value?.attaches?.singleOrNull()?.attach == null) delay(20) }
            composer.updateContent(MarkupContent("minutes attached", emptyList()))
            var sent: Message? = null
            composer.setOnNewMessageListener { sent = it }
            stub.call { while (sent == null) delay(20) }
            deliver(parameters) { state -> state.messages.values.any { it.chatId == chat.id && it.text == "minutes attached" } }
            val files = stub.server.withState { state -> state.messages.values.single { it.chatId == chat.id && it.text == "minutes attached" }.attaches }
            // A file: URI gives no display name, so the copy is named anew; the file itself is the one picked.
            assertEquals(listOf(picked.length()), files.map { it.size })
        }
    }
}
