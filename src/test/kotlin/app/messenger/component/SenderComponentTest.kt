package app.messenger.component

import app.datastore2.DataStoreRegistry
import app.di4.StubApi
import app.message.task.MarkupContent
import app.repository2.BootstrapRepository
import app.sender.NewMessageSender
import app.sender.OutboxQueue
import com.belbero.messenger.sender.background.SenderService
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import datastore.draft.DraftDataStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Text typed into the chat's composer and sent goes through the outbox to the stub server, and the
 * composer is emptied.
 */
@RunWith(RobolectricTestRunner::class)
class SenderComponentTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aComposedMessageReachesTheServer() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token)
        // What the chat module declares for the composer: the outbox and the drafts' storage.
        loadKoinModules(module {
            single<OutboxQueue> { NewMessageSender() }
            single<DraftDataStore> {
                get<DataStoreRegistry>().getOrCreate("message_draft3") { context, coroutineScope, json ->
                    DraftDataStore(context, json, coroutineScope)
                }
            }
        })
        val parameters = ChatParameters.PlainChat(chat.id)
        // The chat components' scope joins the composer as createMessageComposer does.
        val scopes = ComponentScopeProvider()
        val composer: MessageComposer = CommonSenderComponent(parameters, scopes, ActionsComponentImpl(scopes))
        try {
            composer.handleSharedContent(null, null)
            stub.call { composer.sendEvents.await() }

            composer.updateContent(MarkupContent("Hello from the composer", emptyList()))
            var sent: Message? = null
            composer.setOnNewMessageListener { sent = it }
            stub.call { while (sent == null) delay(20) }
            assertEquals("", composer.draftState.value?.markupContent?.content)

            val outbox = koin.get<OutboxQueue>()
            stub.call { while (outbox.fetchMessages(parameters).isEmpty()) delay(20) }
            val service = Robolectric.buildService(SenderService::class.java).create().get()
            try {
                stub.call { while (outbox.fetchMessages(parameters).isNotEmpty()) delay(20) }
            } finally {
                service.onDestroy()
            }
        } finally {
            scopes.job.cancel()
        }
        val texts = stub.server.withState { state -> state.messages.values.filter { it.chatId == chat.id }.map { it.text } }
        assertTrue(texts.toString(), "Hello from the composer" in texts)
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
