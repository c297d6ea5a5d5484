/*
 * Reads and writes a chat's note over HTTP, caching notes by chat id. chatNote loads through the
 * cache with a GET, while saveNote always POSTs to the same path; both unwrap a DataEnvelope
 * inside fetchSuspendWith and, on success, put the note under the chat id.
 */
package repository.note

import app.cache2.LongKeyCache
import app.cache.getOrLoad
import com.belbero.model.DataEnvelope
import com.belbero.model.note.Note
import com.belbero.repository.note.model.NoteRequest
import datapoint.Result
import datapoint.fetchSuspendWith
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class NoteRepository : KoinComponent {

    private val httpClient by inject<HttpClient>()

    /**
     * The cache instance is chosen by a qualifier made from Note's fully qualified class name.
     */
    private val noteStore by inject<LongKeyCache<Note>>(named(Note::class.qualifiedName ?: ""))

    suspend fun chatNote(chatId: Long): Result<Note> =
        noteStore.getOrLoad(chatId) {
            fetchSuspendWith({
                val response = httpClient.get("chats/$chatId/note")
                // A non-2xx status is thrown as ResponseException, so fetchSuspendWith gets a
                // failure instead of decoding an error body.
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<Note>>().data
            }) {
                setOnSuccess {
                    // Stores the loaded note under chatId so later calls for this chat can find it
                    // in noteStore.
                    noteStore.put(chatId, it.data)
                }
            }
        }

    suspend fun saveNote(
        chatId: Long,
        text: String?,
        time: DateTime?
    ): Result<Note> =
        fetchSuspendWith({
            val response = httpClient.post("chats/$chatId/note") {
                // A null time is sent as the current moment. A null text is sent as empty.
                setBody(NoteRequest(NoteRequest.createNoteData(text.orEmpty(), time ?: DateTime.now())))
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<Note>>().data
        }) {
            setOnSuccess {
                // Replaces the cached note with the server's saved copy, so chatNote's cache
                // reflects the save.
                noteStore.put(chatId, it.data)
            }
        }
}
