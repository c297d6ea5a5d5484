package app.datastore2

import app.di4.StubApi
import app.store.IdTokenStore
import com.belbero.repository.account.AccountRepository
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing out of the last account (AccountRepository.logout against the stubs/ server) clears the stored data. */
@RunWith(RobolectricTestRunner::class)
class LogoutClearsDataTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun theLastLogoutClearsTheTokenAndTheCachedChats() = runBlocking {
        val token = api.newWorkspaceOwner("hal@example.test")
        val koin = api.koin(token)
        val chats = koin.get<ChatRepository>()
        val chat = api.newChat(token, "General")
        assertTrue(chats.chat(chat.id) is Result.Success)
        assertNotNull(chats.cachedChat(chat.id))

        assertTrue(koin.get<AccountRepository>().logout(null) is Result.Success)

        assertEquals("", koin.get<IdTokenStore>().firstValue().jwt)
        assertNull(chats.cachedChat(chat.id))
    }
}
