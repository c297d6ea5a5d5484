package app.chats.direct

import com.belbero.model.user.Role
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import ui.list.ListPositions
import ui.list.ListState

/**
 * The direct chats screen's view of its [DirectChatsDataSource]: the entries (the employees row
 * first, then the chats), the list state, the search query and the current user's role. The
 * source's jobs are children of [parentJob], so they end with the screen.
 */
internal class StatusViewModel(parentJob: Job) {

    private val dataSource = DirectChatsDataSource(parentJob)

    /** The entries; reading it starts the first load. */
    fun getState(): SharedFlow<List<ListEntry>> = dataSource.itemsFlow

    fun getState3(): SharedFlow<ListState> = dataSource.stateFlow()

    fun onVisibleRangeChanged(range: ListPositions) = dataSource.onListPositionsChanged(range)

    fun setQuery(query: String?) = dataSource.setQuery(query)

    fun getUserRole(): Deferred<Role?> = dataSource.userRole

    /** Loads the first page again (retry after an error). */
    fun reloadChat() = dataSource.close()
}
