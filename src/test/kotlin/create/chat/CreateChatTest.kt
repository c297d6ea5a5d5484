package create.chat

import actions2.DeeplinkAction
import app.di4.StubApi
import chat.folder.ChatFolderVisibility
import deeplink.PlainChatDeeplink
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/** The new-chat screen's form: a private discussion named and created in the offered folder opens as a chat. */
@RunWith(RobolectricTestRunner::class)
class CreateChatTest {
    private val stub = StubApi()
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
        stub.call { model.loading.first { !it } }
        model.name.value = "Roadmap"
        model.visibility.value = ChatFolderVisibility.PRIVATE

        val action = stub.call { model.create() }

        val chat = stub.server.withState { state -> state.chats.values.single { it.name == "Roadmap" } }
        assertFalse(chat.public)
        assertEquals(chat.id, ((action as DeeplinkAction).deeplink as PlainChatDeeplink).chatId)
    }
}
