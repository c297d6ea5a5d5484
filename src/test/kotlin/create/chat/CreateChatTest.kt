/*
 * Drives CreateChatViewModel, taken from StubApi's Koin graph for a new workspace owner, by
 * filling in the name and calling create(). Each case then checks the stub server's state and that
 * the returned action deep-links to the new chat. The three cases differ in the folders available:
 * those the owner starts with, only pinned and personal ones, or a folders request sent to a
 * closed port. Each case waits for loading to turn false before touching the form.
 */
package create.chat

import actions2.DeeplinkAction
import app.di4.StubApi
import chat.folder.ChatFolderVisibility
import com.belbero.model.folder.FolderKind
import deeplink.PlainChatDeeplink
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.net.ServerSocket
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import stubserver.FolderRecord

/** The new-chat screen's form: a private discussion named and created in the offered folder opens as a chat. */
@RunWith(RobolectricTestRunner::class)
class CreateChatTest {
    /**
     * Holds the stub server, its scope and the Koin setup for each test.
     */
    private val stub = StubApi()
    /**
     * Kept so that tearDown can destroy the model before the stub's scope is cancelled.
     */
    private var viewModel: CreateChatViewModel? = null

    @After
    fun tearDown() {
        viewModel?.destroy()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aPrivateDiscussionIsCreatedAndOpened() {
        val token = stub.newWorkspaceOwner("ida@example.test")
        val koin = stub.koin(token)
        // As CreateChatScreen asks for it (the chats module): a discussion, no folder chosen beforehand.
        val model = koin.get<CreateChatViewModel> { parametersOf(false, null) }.also { viewModel = it }
        // Waits for the first false value of loading.
        stub.call { model.loading.first { !it } }
        model.name.value = "Roadmap"
        // Checked below through the stored chat's public flag.
        model.visibility.value = ChatFolderVisibility.PRIVATE

        // The cast chain below throws ClassCastException unless the result is a DeeplinkAction
        // holding a PlainChatDeeplink.
        val action = stub.call { model.create() }

        // single fails when there are no chats named Roadmap, or more than one.
        val chat = stub.server.withState { state -> state.chats.values.single { it.name == "Roadmap" } }
        assertFalse(chat.public)
        assertEquals(chat.id, ((action as DeeplinkAction).deeplink as PlainChatDeeplink).chatId)
    }

    @Test
    fun aDiscussionIsCreatedAndOpenedWhenOnlyPinnedAndPersonalFoldersExist() {
        val token = stub.newWorkspaceOwner("ivo@example.test")
        // The user's folders are only the pinned and the personal one, neither offered for a new chat.
        stub.server.withState { state ->
            listOf("Pinned" to FolderKind.PINNED, "Personal" to FolderKind.PERSONAL).forEach { (title, kind) ->
                FolderRecord(state.nextId(), token.id, title, kind).also { state.folders[it.id] = it }
            }
        }
        val koin = stub.koin(token)
        // Same parameters as in the first case: false and no folder.
        val model = koin.get<CreateChatViewModel> { parametersOf(false, null) }.also { viewModel = it }
        stub.call { model.loading.first { !it } }
        // Visibility keeps the model's initial value here.
        model.name.value = "Roadmap"

        val action = stub.call { model.create() }

        val chat = stub.server.withState { state -> state.chats.values.single { it.name == "Roadmap" } }
        assertEquals(chat.id, ((action as DeeplinkAction).deeplink as PlainChatDeeplink).chatId)
    }

    @Test
    fun theFormOpensAndCreatesAChatWhenTheFoldersCantBeLoaded() {
        val token = stub.newWorkspaceOwner("ian@example.test")
        val koin = stub.koin(token)
        // The folders request goes to a closed port, as when the network drops.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Only requests whose last path segment is "folders" are redirected; all others reach the
        // stub.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (request.url.pathSegments.lastOrNull() == "folders") request.url.port = closedPort
            execute(request)
        }
        val model = koin.get<CreateChatViewModel> { parametersOf(false, null) }.also { viewModel = it }
        stub.call { model.loading.first { !it } }
        model.name.value = "Roadmap"

        val action = stub.call { model.create() }

        val chat = stub.server.withState { state -> state.chats.values.single { it.name == "Roadmap" } }
        assertEquals(chat.id, ((action as DeeplinkAction).deeplink as PlainChatDeeplink).chatId)
    }
}
