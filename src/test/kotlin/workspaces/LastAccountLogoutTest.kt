package workspaces

import actions2.DeeplinkAction
import app.deeplink.parcel.AddAccountParcel
import app.config.Config
import app.config.ConfigStore
import app.di4.StubApi
import app.store.IdTokenStore
import com.belbero.draft.Draft
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.AccountRepository
import com.belbero.model.chat.ChatData
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import datastore.draft.DraftDataStore
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * Logging the device's only account out (the account menu of the workspaces list) ends the session
 * and clears what the app kept for it: the token, the caches and the data stores (drafts).
 */
@RunWith(RobolectricTestRunner::class)
class LastAccountLogoutTest {
    private val stub = StubApi()
    // The last logout empties the process-wide Config's permissions and its store (Config.refresh); the
    // tests after this one in the JVM read them
    // (sign-in awaits Config's update, which retries while the store is empty), so both are put back.
    private val permissions = Config.permissions.value
    @Suppress("UNCHECKED_CAST")
    private val configStore = (Config::class.java.getDeclaredField("configStore\$delegate").apply { isAccessible = true }.get(Config) as Lazy<ConfigStore>).value
    private val stored = runBlocking { configStore.firstValue() }

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
        runBlocking { configStore.replaceData(stored) }
        Config.permissions.value = permissions
    }

    @Test
    fun loggingOutTheLastAccountClearsTheSessionCachesAndStores() {
        val token = stub.newWorkspaceOwner("lou@example.test")
        val koin = stub.koin(token)
        // A chat made in the app is kept in its chat cache.
        val chats = koin.get<ChatRepository>()
        val chat = (stub.call { chats.createChat(ChatData(name = "General")) } as Result.Success).data
        assertNotNull(chats.cachedChat(chat.id))
        stub.call { koin.get<AccountRepository>().updateWorkspaces() }
        val drafts = koin.get<DraftDataStore>()
        stub.call { drafts.upsertDraft(token.id, Draft(chatId = chat.id, text = "unsent", clientUpdatedAt = DateTime.now())) }
        val account = stub.call { koin.get<AccountDataStore>().data.first { it.isNotEmpty() } }.single()

        val list = koin.get<WorkspacesViewModel> { parametersOf(true) }
        val next = stub.scope.async(start = CoroutineStart.UNDISPATCHED) { list.events.first() }
        stub.call { list.logout(account) }
        list.destroy()

        assertTrue((stub.call { next.await() } as DeeplinkAction).deeplink is AddAccountParcel)
        assertEquals("", stub.call { koin.get<IdTokenStore>().firstValue() }.jwt)
        assertNull(chats.cachedChat(chat.id))
        assertNull(stub.call { drafts.findDraft(token.id) { it.chatId == chat.id } })
    }
}
