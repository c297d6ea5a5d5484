package app.drafts.attach

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.chat.interaction.ChatViewModel
import app.di4.StubApi
import app.messenger.component.createChatScope
import app.navigation.BaseScreen
import datastore.draft.DraftDataStore
import deeplink.PlainChatDeeplink
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import stubserver.string

/**
 * Text typed into a chat's composer and left unsent is saved as the chat's draft (DraftsStore), sent
 * to the server when the chat is left, and back in the composer when the chat is opened again.
 */
@RunWith(RobolectricTestRunner::class)
class ComposerDraftTest {
    private val stub = StubApi()
    private val viewModels = mutableListOf<ChatViewModel>()

    @After
    fun tearDown() {
        viewModels.forEach { it.destroy() }
        stub.scope.cancel()
        stub.stop()
    }

    /** The screen that owns the chat's component scope. */
    private class Host : BaseScreen() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: android.os.Bundle?): View =
            View(inflater.context)
    }

    /** The chat opened as the chat screen opens it, once its stored draft is read in. */
    private fun open(koin: Koin, chatId: Long): ChatViewModel {
        val deeplink = PlainChatDeeplink(chatId)
        Host().createChatScope(deeplink.scopeUuid)
        val viewModel = koin.get<ChatViewModel> { parametersOf(deeplink) }
        stub.call { viewModel.sendEvents.await() }
        return viewModel
    }

    @Test
    fun anUnsentTextIsKeptAsTheChatsDraftOnTheServerAndInTheComposer() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token)

        val first = open(koin, chat.id)
        first.updateDraft("call me later", emptyList())
        // The composer saves what is typed in the local draft store.
        val drafts = koin.get<DraftDataStore>()
        stub.call { while (drafts.findDraft(token.id) { it.chatId == chat.id }?.text != "call me later") delay(20) }
        // Leaving the chat (its view model destroyed) sends the draft to the server.
        first.destroy()
        stub.call {
            while (stub.server.withState { state -> state.drafts.values.none { it.userId == token.id && it.body.string("text") == "call me later" } }) delay(20)
        }

        val again = open(koin, chat.id).also { viewModels += it }
        assertEquals("call me later", stub.call {
            while (again.draftState.value?.markupContent?.content != "call me later") delay(20)
            again.draftState.value?.markupContent?.content
        })
    }
}
