/*
 * Creates a chat and a root message with the app's HttpClient, then opens a thread on that message
 * through ThreadRepository.createThread. A comment is posted into the thread's chat, and
 * extended() is checked for the thread, its root text, its last comments and an empty unread-only
 * list. The comment must follow createThread, because it is sent to thread.chatId.
 */
package app.thread

import app.di4.StubApi
import com.belbero.model.chat.Chat
import com.belbero.model.message.Message
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The threads list's data: ThreadRepository against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class ThreadRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aMessagesThreadIsListedWithItsLastComments() = runBlocking {
        val koin = api.koin(api.newWorkspaceOwner("theo@example.test"))
        val client = koin.get<HttpClient>()
        // The body is sent as a raw JSON string, with the JSON content type set on the request.
        val chat = client.post("chats") {
            contentType(ContentType.Application.Json)
            setBody("""{"chat":{"name":"General"}}""")
        }.body<Chat>()
        val root = client.post("messages") {
            contentType(ContentType.Application.Json)
            setBody("""{"chat_id":${chat.id},"message":{"text":"Release plan","markup":[]}}""")
        }.body<Message>()
        val repository = koin.get<ThreadRepository>()

        // If the result is not Result.Success, the cast throws and fails the test.
        val thread = (repository.createThread(root.id) as Result.Success).value
        assertEquals(root.id, thread.messageId)
        // Posting into the thread's own chat id is what makes this message a comment; the response
        // is not read.
        client.post("messages") {
            contentType(ContentType.Application.Json)
            setBody("""{"chat_id":${thread.chatId},"message":{"text":"Ship on Friday","markup":[]}}""")
        }

        // A limit of 10 is well above the one thread that exists.
        val listed = (repository.extended(limit = 10) as Result.Success).value
        assertEquals(listOf(thread.id), listed.map { it.id })
        assertEquals("Release plan", listed.single().message.text)
        assertEquals(listOf("Ship on Friday"), listed.single().lastMessages.map { it.text })
        // Every comment was written by the reader, so nothing is unread.
        assertEquals(emptyList<Long>(), (repository.extended(limit = 10, unreadOnly = true) as Result.Success).value.map { it.id })
    }
}
