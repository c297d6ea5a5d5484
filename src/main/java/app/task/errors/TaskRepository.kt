/*
 * Fetches and changes tasks over HTTP and keeps a local cache of tasks keyed by id. Every remote
 * call checks the HTTP status, throws ResponseException on failure, and otherwise decodes the
 * response body. Successful create, edit and state changes write the returned task into the cache,
 * and a successful delete removes it. The find methods read only the cache, so they show what
 * earlier writes or storeAll put there; the list fetch in tasks does not fill it.
 */
package app.task.errors

import app.cache2.LongKeyCache
import com.belbero.model.DataEnvelope
import com.belbero.model.task.Task
import com.belbero.model.task.TaskRequest
import com.belbero.model.task.TaskStateRequest
import com.belbero.model.task.TaskStatus
import datapoint.fetchFlow
import datapoint.fetchSuspend
import datapoint.fetchSuspendWith
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.filterNotNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import request.dsl.listParam
import request.dsl.param

class TaskRepository : KoinComponent {

    private val client by inject<HttpClient>()
    /**
     * The cache binding is resolved by the Task class's qualified name, so it must be registered
     * under that same qualifier.
     */
    private val cache by inject<LongKeyCache<Task>>(named(Task::class.qualifiedName ?: ""))

    suspend fun tasks(
        per: Int = 30,
        status: com.belbero.model.task.TaskStatus? = null,
        taskId: Long? = null,
        chatIds: List<Long>? = null,
        performerIds: List<Long>? = null,
        userId: Long? = null,
        clientId: Long? = null,
        content: String? = null
    ) = fetchSuspend {
        // The per parameter is always sent, while the filters go through the param and listParam
        // helpers; list filters use bracketed names such as chat_ids[] for repeated values.
        val response = client.get("tasks") {
            parameter("per", per)
            // The status filter is sent as its toString in lowercase.
            param("status", status?.toString()?.lowercase())
            param("task_id", taskId)
            listParam("chat_ids[]", chatIds)
            listParam("performer_ids[]", performerIds)
            param("user_id", userId)
            param("client_id", clientId)
            param("content", content)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // The decoded envelope is returned as is and is not written to the cache.
        response.body<DataEnvelope<List<Task>>>()
    }

    /**
     * A task counts as active or pending when doneAt is null, and each find method returns its
     * matches in ascending dueAt order.
     */
    fun findActiveByChatId(chatId: Long): List<Task> {
        return cache.getAll().values
            .filter { it.chatId == chatId && it.doneAt == null }
            .sortedBy { it.dueAt }
    }

    fun findCompleted(): List<Task> {
        return cache.getAll().values
            .filter { it.doneAt != null }
            .sortedBy { it.dueAt }
    }

    fun findPending(): List<Task> {
        return cache.getAll().values
            .filter { it.doneAt == null }
            .sortedBy { it.dueAt }
    }

    fun findPendingByUser(userId: Long): List<Task> {
        return cache.getAll().values
            .filter { it.user.id == userId && it.doneAt == null }
            .sortedBy { it.dueAt }
    }

    fun findPendingByPerformer(userId: Long): List<Task> {
        // A task matches if any one of its performers has the given id.
        return cache.getAll().values
            .filter { task -> task.performers.any { performer -> performer.id == userId } && task.doneAt == null }
            .sortedBy { it.dueAt }
    }


    fun byIdFlow(id: Long) = fetchFlow({
        val response = client.get("tasks/$id")
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Task>()
    }) {
        // The cached source is the cache's stream for this id with nulls dropped, so an id that is
        // not cached yields nothing from the cache.
        setCachedFetch(true) {
            cache.getAsync(id).filterNotNull()
        }

        setOnSuccess {
            // Storing the fetched task keeps later cache reads and find results in step with the
            // server.
            storeTask(it.value)
        }
    }

    suspend fun create(request: TaskRequest?) = fetchSuspendWith({
        val response = client.post("tasks") { setBody(request) }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Task>()
    }) {
        setOnSuccess {
            storeTask(it.value)
        }
    }

    suspend fun deleteById(id: Long) = fetchSuspendWith({
        val response = client.delete("tasks/$id")
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }) {
        setOnSuccess {
            // The local copy is removed only after the server reports success.
            deleteLocal(id)
        }
    }

    suspend fun editById(id: Long, request: TaskRequest?) = fetchSuspendWith({
        val response = client.put("tasks/$id") { setBody(request) }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Task>()
    }) {
        setOnSuccess {
            storeTask(it.value)
        }
    }

    suspend fun editStateById(
        taskId: Long,
        completed: Boolean
    ) = fetchSuspendWith({
        // Uses the same PUT endpoint as editById, but with a body that holds only the status;
        // completed true maps to DONE and false to UNDONE.
        val status = if (completed) TaskStatus.DONE else TaskStatus.UNDONE
        val request = TaskStateRequest(status = status)

        val response = client.put("tasks/$taskId") {
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Task>()
    }) {
        setOnSuccess {
            storeTask(it.value)
        }
    }


    fun storeTask(model: Task) {
        // Putting a task with an id that is already cached replaces the stored task.
        cache.put(model.id, model)
    }

    fun storeAll(list: List<Task>) {
        // associateBy keeps the last task when the list holds duplicate ids.
        cache.putAll(list.associateBy { it.id })
    }

    fun deleteLocal(id: Long) {
        cache.remove(id)
    }
}
