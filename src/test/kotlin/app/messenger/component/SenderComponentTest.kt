package app.messenger.component

import app.datastore2.DataStoreRegistry
import app.di4.StubApi
import app.json.joda.createJson
import app.message.task.MarkupContent
import app.repository2.BootstrapRepository
import app.sender.NewMessageSender
import app.sender.OutboxQueue
import com.belbero.messenger.sender.background.SenderService
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.socket.model.EventKey
import datastore.draft.DraftDataStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubState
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
        loadKoinModules(module {
            single<OutboxQueue> { NewMessageSender() }
            single<DraftDataStore> {
                get<DataStoreRegistry>().getOrCreate("message_draft3") { context, coroutineScope, json ->
                    DraftDataStore(context, json, coroutineScope)
                }
            }
        })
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
        val koin = stub.koin(token)
        // What the composer asks for each link of the typed text (CommonSenderComponent.updateLinkAttaches).
        val preview = stub.call { koin.get<BootstrapRepository>().fetchLinkPreview("https://www.example.com/docs") }.dataOrNull()
        // The server's preview names the domain (the one made on the device from the link alone is titled "/docs").
        assertEquals("example.com", preview?.title)
        assertEquals("https://www.example.com/docs", preview?.originalLink)
    }
}
