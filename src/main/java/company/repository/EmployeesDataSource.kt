/*
 * Pages through the company's employee list on the server and keeps a live, filtered list of
 * Employee items in step with socket events and screen results. Each load reads the current query,
 * sort and filter fields, sends them as request parameters and stores the returned cursor in
 * nextPage so the next onEnd call continues from there. Setters and invalidate call close().
 * onClose clears the items and drops the cursor. Socket and screen events patch single items in
 * place where they can, and otherwise close or refresh. The state flow mirrors whether the last
 * load is running, failed or succeeded.
 */
package company.repository

import app.company.CompanyStore
import app.config.Config
import app.employee.Employee
import app.listcontroller.FlowDataSource
import app.results.ScreenResults
import app.store.IdTokenStore
import app.store.latestId
import datapoint.Result
import datapoint.fetchSuspend
import datapoint.map
import employeerole.UserChanged
import com.belbero.model.PagingDataEnvelope
import com.belbero.model.user.Role
import com.belbero.model.user.User
import com.belbero.model.user.status.UserStatus
import com.belbero.socket.OnlineProvider
import com.belbero.socket.SocketClient
import com.belbero.socket.model.CompanyUpdatedEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.UserAvatarEvent
import com.belbero.socket.model.UserEvent
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import employee.filter.AccountStatus
import employee.filter.AuthType
import employee.filter.EmployeeSorting
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import screen.invite.UserResult
import ui.list.ListState

/**
 * parentJob is passed to FlowDataSource, which supplies the scope used below for the socket
 * listener and the results collector.
 */
class EmployeesDataSource(parentJob: Job) : FlowDataSource<Employee>(parentJob = parentJob), KoinComponent {

    private val apiClient by inject<HttpClient>()
    private val socket by inject<SocketClient>()
    private val session by inject<IdTokenStore>()
    private val onlineProvider by inject<OnlineProvider>()
    private val company by inject<CompanyStore>()

    /**
     * Starts as LOADING, so observers see a spinner until the first load sets LIST or ERROR.
     */
    private val state = MutableStateFlow (ListState.LOADING)

    fun getState (): StateFlow<ListState> = state

    /**
     * The query, filters and sorting are read by both startLoader and onEnd, so a change only
     * reaches the server on the next load.
     */
    private var query: String? = null
    private var roleFilter: Set<Role> = emptySet()
    private var authFilter: Set<AuthType> = emptySet()
    private var statusFilter: Set<AccountStatus> = emptySet()
    private var sorting: EmployeeSorting = EmployeeSorting.OldFirst

    init {
        // Socket events are routed to onSocketEvent for as long as scope is active.
        socket.listenOn(scope, ::onSocketEvent)

        scope.launch {
            ScreenResults
                .results
                .collect {
                    // A UserChanged result patches one matching item. A UserResult calls
                    // invalidate(), since an invited user's place in a filtered, sorted list can't
                    // be worked out locally.
                    when(it) {
                        is UserChanged -> onUserChanged(it)
                        is UserResult -> {
                            invalidate()
                        }
                    }
                }
        }
    }

    /**
     * Cursor returned by the last page request. It is null before the first page, and onClose
     * resets it so paging starts again from the top.
     */
    private var nextPage: String? = null

    private fun getCurrentUserId () = session.currentValue().id

    /**
     * Builds one search request from the given arguments and converts each returned User into an
     * Employee through toEmployee. Storing nextPage as a side effect ties every successful call to
     * the cursor that onEnd sends next.
     */
    private suspend fun getPagingData (
        cursor: String?,
                 limit: Int,
        sorting: EmployeeSorting,
                 query: String?,
              roles: Set<Role>,
        authTypes: Set<AuthType>,
          statuses: Set<AccountStatus>,
    ):Result<List<Employee>> = fetchSuspend {
        val response = apiClient.get {
            url("employees/search")

            parameter("cursor", cursor)
            parameter("limit", limit)

            // For example, ByAlphabet sends sort=alphabetical&order=asc, and NewFirst sends
            // sort=creation&order=desc.
            when(sorting) {
                EmployeeSorting.OldFirst -> {
                    parameter("sort", "creation")
                    parameter("order", "asc")
                }
                EmployeeSorting.NewFirst -> {
                    parameter("sort", "creation")
                    parameter("order", "desc")
                }
                EmployeeSorting.ByAlphabet -> {
                    parameter("sort", "alphabetical")
                    parameter("order", "asc")
                }
            }
            parameter("query", query)

            // No role selected means every role except guests
            for(role in roles.ifEmpty { Role.entriesNoGuest }) {
                parameter("company_roles[]", role)
            }

            for(authType in authTypes) {
                parameter("auth_types[]", authType)
            }

            for(status in statuses) {
                parameter("statuses[]", status)
            }
        }

        // A non-success status is turned into a thrown ResponseException, so an error body is
        // never parsed as a paging envelope.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }

        val envelope = response.body<PagingDataEnvelope<List<User>>>()
        nextPage = envelope.meta.nextPage

        envelope.data
    }.map {
        it.map { user ->
            toEmployee(user)
        }
    }

    // Mirrors the outcome of a load into the list state
    private fun Result<List<Employee>>.updateState(): Result<List<Employee>> {
        if (this is Result.Error) {
            state.update { ListState.ERROR }
            Logger.d(error)
        }
        if (this is Result.Success) {
            state.update { ListState.LIST }
        }
        return this
    }

    /**
     * Missing fields fall back to fixed values: the nickname falls back to the phone number and
     * then to an empty string, and a missing role becomes MULTIGUEST. actionsAvailable is true
     * only when the feature flag is on and the user is neither the current session user, the
     * company owner, nor session.latestId(). Because session, company and onlineProvider are read
     * at call time, re-running this on an event refreshes those derived fields.
     */
    private fun toEmployee (user: User) = Employee(
                    id = user.id,
              fullName = user.displayName,
                status = user.status ?: UserStatus.empty,
              nickname = user.nickname ?: user.phoneNumber ?: "",
               jobTitle = user.jobTitle ?: "",
        avatarImage = user.thumbAvatarImage(),
           actionsAvailable =
              getCurrentUserId() != user.id &&
                      Config.hasFeature("employees_update") &&
                      company.currentValue().ownerId != user.id &&
                      session.latestId() != user.id,
        suspended = user.suspended,
         active = user.isActive(),
             role = user.companyRole ?: Role.MULTIGUEST,
            email = user.email ?: "",
           online = onlineProvider.online(user.id)
    )

    /**
     * Public entry point for a full reset; it does the same as the setters' refresh path.
     */
    fun invalidate () {
        close()
    }

    /**
     * A UserEvent carries a full user, so its matching item is rebuilt. A UserAvatarEvent only
     * swaps the avatar URL. A company update closes the whole list. Any other notification
     * refreshes it.
     */
    private fun onSocketEvent (event: NotificationEvent) = operation {
        when(event) {
            is UserEvent -> {
                transformItems { user ->
                    if (user.id != event.trackable.id) {
                        user
                    } else {
                        toEmployee(event.trackable)
                    }
                }
            }
            is UserAvatarEvent -> {
                transformItems { user ->
                    if (user.id != event.userId) {
                        user
                    } else {
                        // copy keeps every other field of the item, so only the avatar URL
                        // changes.
                        user.copy(
                            avatarImage = user.avatarImage.updateUrl(event.avatarUrl)
                        )
                    }
                }
            }
            is CompanyUpdatedEvent -> {
                close()
            }
            else -> {
                refresh()
            }
        }
    }

    /**
     * Replaces only the item whose id matches; items not yet loaded are left for the next page to
     * bring in.
     */
    private fun onUserChanged(event: UserChanged) = operation {
        transformItems { user ->
            if (user.id != event.user.id) {
                user
            } else {
                toEmployee(event.user)
            }
        }
    }

    /**
     * Loads the next page from the stored cursor and appends it. On failure the items stay as they
     * were, and only the state turns ERROR.
     */
    override fun onEnd() = loadOperation(createLockContext()) {
        state.update { ListState.LOADING }

        val result = getPagingData(
            cursor = nextPage,
            limit = pageSize,
            query = query,
            sorting = sorting,

            roles = roleFilter,
            authTypes = authFilter,
            statuses = statusFilter,
        )

        if (result is Result.Success) {
            addOperation(
                newItems = result.data,
            )
        }

        // With pageSize 20 and 40 items before this load, 60 items afterwards keep paging going,
        // while 55 stop it. A failed load stops paging either way.
        result.updateState()

        // Another page is expected only if the last one came back full
        setPredicate { previous, current -> result.isSuccess && current.size - previous.size >= pageSize }
    }

    /**
     * First-page load. It passes a null cursor and replaces the items rather than appending, so a
     * reload after close() starts from an empty list.
     */
    override fun startLoader() = loadOperation(createLockContext()) {
        state.update { ListState.LOADING }

        val result = getPagingData(
            cursor = null,
            limit = pageSize,
            query = query,
            sorting = sorting,

            roles = roleFilter,
            authTypes = authFilter,
            statuses = statusFilter,
        )

        if (result is Result.Success) {
            replaceItems(
                newItems = result.data
            )
        }

        result.updateState()

        // A first page shorter than pageSize means the server has nothing more, so onEnd is not
        // asked for.
        setPredicate { _, list -> result.isSuccess && list.size >= pageSize }
    }

    /**
     * Clearing nextPage here is what makes the next load begin at the first page rather than reuse
     * an old cursor.
     */
    override fun onClose() {
        operation {
            clearItems()
        }

        nextPage = null
    }

    /**
     * Removes the item locally, without a server round trip.
     */
    fun onEmployeeKicked (employee: Employee) = operation {
        removeItemsIf { item ->
            item.id == employee.id
        }
    }

    /**
     * When a non-empty status filter excludes Active, a resumed employee no longer matches and is
     * removed. An empty filter means no status filtering, so the item just has its suspended flag
     * cleared.
     */
    fun onEmployeeResumed (employee: Employee) = operation {
        if(statusFilter.isNotEmpty() && !statusFilter.contains(AccountStatus.Active)) {
            removeItemsIf { item -> item.id == employee.id }
        } else {
            transformItems { item ->
                if (item.id != employee.id) {
                    item
                } else {
                    item.copy(
                        suspended = false
                    )
                }
            }
        }
    }

    /**
     * Mirrors onEmployeeResumed: the item is removed if the filter excludes Suspended, and
     * otherwise marked suspended.
     */
    fun onEmployeeSuspended (employee: Employee) = operation {
        if(statusFilter.isNotEmpty() && !statusFilter.contains(AccountStatus.Suspended)) {
            removeItemsIf { item -> item.id == employee.id }
        } else {
            transformItems { item ->
                if (item.id != employee.id) {
                    item
                } else {
                    item.copy(
                        suspended = true
                    )
                }
            }
        }
    }

    /**
     * Setting the same query again returns early, so repeated identical input does not reset the
     * list.
     */
    fun setQuery (query: String?) {
        if(this.query == query) {
            return
        }

        this.query = query
        close()
    }

    /**
     * Passing refresh = false lets a caller change several filters and then close once. Unlike
     * setQuery, there is no equality check, so refresh = true closes even when the filter is
     * unchanged.
     */
    fun setAuthFilter(selectedAuths: Collection<AuthType>, refresh: Boolean = true) {
        authFilter = selectedAuths.toSet()
        if(refresh) close()
    }

    fun setRoleFilter(selectedRoles: Collection<Role>, refresh: Boolean = true) {
        roleFilter = selectedRoles.toSet()
        if(refresh) close()
    }

    fun setSorting(searchSorting: EmployeeSorting, refresh: Boolean = true) {
        sorting = searchSorting
        if(refresh) close()
    }

    /**
     * An empty set sends no statuses[] parameter, so the search is not limited by status.
     */
    fun setStatusFilter (selectedStatuses: Collection<AccountStatus>, refresh: Boolean = true) {
        statusFilter = selectedStatuses.toSet()
        if(refresh) close()
    }
}
