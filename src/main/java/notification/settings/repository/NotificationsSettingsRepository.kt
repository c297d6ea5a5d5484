/*
 * Reads and changes the user's notification schedule, snooze and on/off state over HTTP, and keeps
 * a shared NotificationSettingsStore in step with each successful result. The flow functions use
 * the store's matching slice as their cached source and write freshly fetched values back into it.
 * The suspend functions post a change and write the server's reply into the store. A socket
 * listener, started when the repository is built, writes snooze changes pushed by the server into
 * the same store, so the snooze flow also shows changes made elsewhere.
 */
package notification.settings.repository

import com.belbero.model.DataEnvelope
import com.belbero.notification.settings.model.request.ScheduleRequest
import com.belbero.notification.settings.model.request.SnoozeRequest
import com.belbero.notification.settings.model.request.StateRequest
import com.belbero.notification.settings.model.schedule.Schedule
import com.belbero.notification.settings.model.snooze.Snooze
import com.belbero.notification.settings.model.state.State
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.NotificationsSnoozeUpdateEvent
import datapoint.flowRequest
import datapoint.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NotificationsSettingsRepository(
) : KoinComponent {

    private val httpClient by inject<HttpClient>()

    private val socketClient by inject<SocketClient>()

    internal val store by inject<NotificationSettingsStore>()

    private val job = Job()

    /**
     * Scope on the Default dispatcher, tied to its own Job and handed to the socket listener.
     */
    private val scope = CoroutineScope(job + Dispatchers.Default)

    init {
        socketClient.listenOn(
            scope,
            object : NotificationEventHandler {
                override suspend fun handle(event: NotificationEvent) {
                    // Every other event type is ignored; a pushed snooze replaces whatever snooze
                    // the store held.
                    if (event is NotificationsSnoozeUpdateEvent) {
                        store.updateData { it.copy(snooze = event.until) }
                    }
                }
            }
        )
    }

    /**
     *   Suspend functions
     */
    suspend fun updateSchedule(schedule: Schedule) = suspendRequest({
        val response = httpClient.post("notifications/schedule") {
            setBody(ScheduleRequest(schedule))
        }
        // Without this check an error response would be parsed as an envelope; throwing instead
        // hands the failure to suspendRequest.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<Schedule>>().data
    }) {
        // The store gets the schedule echoed by the server, not the argument that was sent.
        setOnSuccess { updated -> store.updateData { it.copy(schedule = updated.value) } }
    }

    suspend fun updateSnooze(time: DateTime) = suspendRequest({
        val response = httpClient.post("notifications/snooze") {
            setBody(SnoozeRequest(Snooze(time)))
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // Only the end time leaves the envelope, so both the result and the store hold a bare
        // until value.
        response.body<DataEnvelope<Snooze>>().data.until
    }) {
        setOnSuccess { until -> store.updateData { it.copy(snooze = until.value) } }
    }

    suspend fun updateState(data: StateRequest.Data) = suspendRequest({
        val response = httpClient.post("notifications/settings") {
            setBody(StateRequest(data))
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // The reply is a partial StateRequest.Data rather than a full State, which is why the
        // success handler merges it.
        response.body<DataEnvelope<StateRequest.Data>>().data
    }) {
        // The returned data is merged into the existing state.
        setOnSuccess { updated -> store.updateData { it.copy(state = it.state.mergeWith(updated.value)) } }

        setOnError { store.updateData { it } }
    }

    /**
     *   Flow
     */
    fun scheduleFlow() = flowRequest({
        val response = httpClient.get("notifications/schedule")
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<Schedule>>().data
    }) {
        // The store's schedule slice is the cached source for this flow.
        setCachedFetch(true) { store.data.map { it.schedule } }

        setOnSuccess { schedule -> store.updateData { it.copy(schedule = schedule.value) } }
    }

    fun snoozeFlow() = flowRequest({
        val response = httpClient.get("notifications/snooze")
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<Snooze>>().data.until
    }) {
        // Follows the store, so a pause or resume (here or pushed over the socket) is shown at once.
        setCachedFetch(true) { store.data.map { it.snooze } }

        // Drops an end time that is not strictly in the future, so a stale snooze reads as none:
        // an until of 10:00 fetched at 10:05 becomes null.
        setOnSuccessTransform { until -> until.copy(data = until.value?.takeIf { it.isAfterNow }) }

        setOnSuccess { until -> store.updateData { it.copy(snooze = until.value) } }
    }

    fun stateFlow() = flowRequest({
        val response = httpClient.get("notifications/settings")
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<State>>().data
    }) {
        // Unlike updateState, a successful fetch here replaces the whole stored state instead of
        // merging into it.
        setCachedFetch(true) { store.data.map { it.state } }

        setOnSuccess { state -> store.updateData { it.copy(state = state.value) } }
    }

    suspend fun disableSnooze() = suspendRequest({
        val response = httpClient.delete("notifications/snooze")
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // The body is read as Unit, so nothing from the reply is used.
        response.body<Unit>()
    }) {
        // After the server deletes the snooze, the local value is cleared, and any flow following
        // the store's snooze slice can pick up null.
        setOnSuccess { store.updateData { it.copy(snooze = null) } }
    }
}
