package app.repository

import app.di4.StubApi
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MessageRepository from the app's repositoryModule, sending to and reading from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aSentMessageIsFetchedReloadedAfterAReactionAndMarkedDeletedInTheCache() = runBlocking {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        val chat = koin.get<HttpClient>().post("chats") {
            contentType(ContentType.Application.Json)
            setBody("""{"chat":{"name":"General"}}""")
        }.body<Chat>()
        val repository = koin.get<MessageRepository>()

        val sent = repository.messageFetcher.sendMessage(
            Message(id = -1L, uuid = "u-1", chatId = chat.id, text = "hello", userId = token.id, createdAt = DateTime.now()),
        )
        assertTrue("$sent", sent is Result.Success)

        val page = repository.messageFetcher.messages(ChatParameters.PlainChat(chat.id))
        val message = (page as Result.Success).data.single { it.uuid == "u-1" }
        assertEquals("hello", message.text)
        assertEquals("hello", (repository.getMessage(message.id) as Result.Success).data.text)

        // A reaction drops the cached copy (a remove from the message cache), so the next cached
        // read loads the message again, with the reaction.
        assertTrue(repository.addReaction(message.id, "+1", "like") is Result.Success)
        val reloaded = repository.retrieveByIds(listOf(message.id)) as Result.Success
        assertEquals(listOf("+1"), reloaded.data.single().reactions.map { it.code })

        assertTrue(repository.deleteMessage(message.id) is Result.Success)
        // The page cached the message, and the delete marked the cached copy without a reload.
        val cached = repository.retrieveByIds(listOf(message.id)) as Result.Success
        assertNotNull(cached.data.single().deletedAt)
        assertEquals("", cached.data.single().text)
    }
}
