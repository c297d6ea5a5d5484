/*
 * Drives a user-picking screen. Text typed into queryState is debounced and passed to
 * SelectUsersDataSource as a search, while picked users collect in a set. On start, SELECT mode
 * preloads the initial users before the data source's refreshChannel is completed. Invite state is
 * derived from the data source's load state together with the current query, and one-shot UI
 * actions for finishing or scrolling go out through a shared flow.
 */
package select.users

import coroutines.launchIn
import app.invite.InviteState
import app.invite.toInviteState
import app.navigation.BaseViewModel
import app.results.ScreenResults
import app.di5.UserRepository
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionMode
import com.belbero.model.user.select.SelectionParameters
import actions2.EmptyAction
import actions2.IndexAction
import actions2.UiAction
import user.results.setUsersResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.inject

internal class SelectUsersViewModel(parameters: SelectionParameters) : BaseViewModel() {

    private val service: UserRepository by inject()

    /**
     * The data source gets this view model's job as its parent job.
     */
    private val interactor = SelectUsersDataSource(parameters, parentJob = job)

    val queryState = MutableStateFlow(value = "")

    private val selectedUsersState = MutableStateFlow(value = emptySet<SelectableUser>())

    private val eventFlow = MutableSharedFlow<UiAction>()

    // Follows the query too: a search's loading state can pass unseen, leaving the list state equal to the last one.
    private val inviteFlow: Flow<InviteState> = combine(interactor.loadStateFlow, queryState) { listState, query ->
        listState.toInviteState(query = query, canInvite = parameters.canInvite)
    }

    init {
        // Queries of one character or less are searched as no query.
        queryState.map { value -> value.takeIf { it.length > 1 } }
            .debounce(timeoutMillis = 500L)
            .launchIn(scope) {
                // After the 500 ms pause, the current query is read again rather than the mapped
                // value, with the same rule: "a" searches null, "ab" searches "ab".
                interactor.search(query = queryState.value.takeIf { it.length > 1 })
            }

        scope.launch {
            // Initial ids become selected users only in SELECT mode with a non-empty list; if the
            // fetch yields null data, nothing is added.
            if (parameters.selectionMode == SelectionMode.SELECT && parameters.initialUsers.isNotEmpty()) {
                selectedUsersState.update { selected ->
                    val users = service.fetchUsersFromBatch(ids = parameters.initialUsers)
                        .data.orEmpty()

                    selected + users.map { user -> SelectableUser.User(user = user, isSelectable = true) }.toSet()
                }
            }

            // This is completed after the preload, whatever the mode, so it never comes before the
            // initial selections are set.
            interactor.refreshChannel.complete(Unit)
        }
    }

    val selectedUsers: MutableStateFlow<Set<SelectableUser>> get() = selectedUsersState

    val childJob: SelectUsersDataSource get() = interactor

    val invites: Flow<InviteState> get() = inviteFlow

    val events: SharedFlow<UiAction> get() = eventFlow

    fun inviteByEmail(): Job {
        return scope.launch {
            // The query text at this moment is sent as the invite address.
            val email = queryState.first()

            val invite = interactor.addInvite(email = email)

            // The new invite is selected before the query is cleared and an empty search runs,
            // which resets the list.
            setUserSelected(item = invite, selected = true)
            queryState.value = ""
            interactor.search(query = "")
        }
    }

    fun onContinue(): Job {
        return scope.launch {
            // The result is stored before the event is sent, so whatever reacts to EmptyAction
            // sees the final selection.
            ScreenResults.setUsersResult(selectedUsersState.value.toList())
            eventFlow.emit(EmptyAction)
        }
    }

    fun setUserSelected(item: SelectableUser, selected: Boolean) {
        selectedUsersState.update { users ->
            if (selected) users + item
            else users.filterNot { it.distinctId == item.distinctId }.toSet()
        }
    }

    fun scrollToItem(item: SelectableUser): Job {
        return scope.launch {
            val index = interactor.indexOfItem(item)

            // Negative indices emit nothing.
            if (index >= 0) {
                eventFlow.emit(IndexAction(index = index))
            }
        }
    }
}
