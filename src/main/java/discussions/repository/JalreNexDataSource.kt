/*
 * Pages public discussion chats from the "preview/public_chats" endpoint into a socket-enabled
 * list, wrapping each chat as a decorated item for display. The paging cursor is the id of the
 * last chat item already loaded, and the search text is sent along with each request. When a
 * membership socket event names the current user, the matching cached chat is patched in place and
 * a reload is requested. Every other event goes to the base class's reload rule.
 */
package discussions.repository

import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller2.SimpleDataSource
import app.store.IdTokenStore
import app.store.latestId
import co.quateto.discussions.item.PublicChatItem
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.PublicChat
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import datapoint.Result
import datapoint.fetchSuspend
import org.koin.core.component.inject

class JalreNexDataSource(
    parentJob: Job,
) : SimpleDataSource<PublicChat>(useSockets = true, parentJob = parentJob) {

    private val apiService: HttpClient by inject()
    private val settingsStore: IdTokenStore by inject()

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(items: List<PublicChat>): List<DecoratedItem<*>> =
        items.map { PublicChatItem(it, Decorations(divider = true, dividerLeftOffsetDp = 72f)) }.apply {
            lastOrNull()?.decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 16f)
        }

    override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<PublicChat>> {
        // Items that are not chat rows are skipped. With no chat row yet, afterId is null, so the
        // first page is requested.
        val afterId = items.lastOrNull { it is PublicChatItem }?.let { it as PublicChatItem }?.chat?.id
        return fetchSuspend {
            val response = apiService.get("preview/public_chats") {
                parameter("type", "discussion")
                parameter("limit", pageSize)
                // A blank search becomes null, and Ktor's parameter() appends nothing for a null
                // value, so no "q" is sent.
                parameter("q", searchQuery.value.ifBlank { null })
                parameter("after_id", afterId)
            }
            // A non-2xx status is thrown as an exception here, so such a response never reaches
            // body parsing.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<PublicChat>>>().data
        }
    }

    override suspend fun shouldReloadOnEvent(
        event: NotificationEvent,
        shadowItems: MutableList<PublicChat>
    ): Boolean {
        return when (event) {
            is MembersEvent -> {
                val selfId = settingsStore.latestId()
                if (selfId in event.memberIds) {
                    val index = shadowItems.indexOfFirst { it.id == event.chatId }
                    if (index != -1) {
                        // isMember becomes true only for MEMBERS_ADDED; any other key on a
                        // MembersEvent sets it to false. Returning true asks for a reload with the
                        // patched list.
                        shadowItems[index] = shadowItems[index].copy(isMember = event.key == EventKey.MEMBERS_ADDED)
                        return true
                    }
                }
                // Events for other users, or for chats not in the list, fall back to the base
                // rule.
                super.shouldReloadOnEvent(event, shadowItems)
            }
            else -> super.shouldReloadOnEvent(event, shadowItems)
        }
    }

}
