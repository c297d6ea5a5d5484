/*
 * Holds the shared search state: one query flow feeding a chats/users source and a messages source
 * that both run under the view model's job. The init pipeline filters short input, drops repeats
 * and waits for a pause before passing the result to both sources.
 */
package Dc

import coroutines.launchIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject
import app.store.IdTokenStore
import app.store.latestId
import app.navigation.BaseViewModel
import app.search.datasource.ChatsUsersSearchDataSource
import app.search.datasource.MessagesSearchDataSource

class SearchViewModel : BaseViewModel() {
    val settings: IdTokenStore by inject()
    val chats: ChatsUsersSearchDataSource = ChatsUsersSearchDataSource(job)
    val messages: MessagesSearchDataSource = MessagesSearchDataSource(job)
    val query: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * Computed once from settings on first read and never refreshed afterwards.
     */
    val pageSize: Long by lazy { settings.latestId() }

    init {
        // Queries of two characters or fewer are passed on as empty
        query
            .map { value -> value.takeIf { it.length > 2 } ?: "" }
            .distinctUntilChanged()
            .debounce(500L)
            .launchIn(scope) {
                // Chats receive the query through a call, while messages take it as a plain
                // property assignment.
                chats.updateQuery(it)
                messages.query = it
            }
    }
}
