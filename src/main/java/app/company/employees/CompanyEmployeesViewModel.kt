/*
 * Runs the employee list screen by keeping one screen state flow in step with a filtered, sorted
 * and searchable employee data source. Each filter, sorting or search change is written into the
 * state and then passed to the source, whose item and loading emissions flow back into the state
 * through two collectors started in init. Server actions (suspend, resume, kick) either patch the
 * source's list locally on success or send a navigation action on error. The needsListRefresh flag
 * is shared between setSorting and the item collector, so a new sorting scrolls the list back to
 * the top once.
 */
package app.company.employees

import app.company.CompanyStore
import app.config.Config
import app.employee.Employee
import app.navigation.MviViewModel
import app.repository2.CompanyRepository
import app.store.IdTokenStore
import app.store.ProfileStore
import app.store.latestId
import com.belbero.model.user.Role
import company.repository.EmployeesDataSource
import datapoint.Result
import employee.filter.AccountStatus
import employee.filter.AuthType
import employee.filter.EmployeeSorting
import employee.ui.EmployeeListEvent
import employee.ui.EmployeeListState
import employee.ui.EmployeeNavigation
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import ui.list.ListState

class CompanyEmployeesViewModel : MviViewModel<EmployeeListState, EmployeeListEvent, EmployeeNavigation>() {

    private val employeeService: CompanyRepository by inject()

    private val userStore: IdTokenStore by inject()

    private val companyStore: CompanyStore by inject()

    private val sessionManager: ProfileStore by inject()

    private val employeeList = EmployeesDataSource(job)

    // Set when the sorting changes so the next list emission scrolls back to the top.
    private var needsListRefresh = false

    /**
     * All changes go through update on this flow, so collectors and public setters each replace
     * the whole state with a copy.
     */
    val uiState = MutableStateFlow(EmployeeListState.createInitialState())

    init {
        // The initial filters, sorting and query are pushed into the source before any collector
        // starts, so its first emission already reflects them; these calls pass false, unlike the
        // one-argument calls made later by the public setters.
        employeeList.setStatusFilter(uiState.value.selectedStatuses, false)
        employeeList.setSorting(uiState.value.sorting, false)
        // The auth filter is applied only when the state holds a set; null means auth filtering is
        // not offered.
        uiState.value.selectedAuthTypes?.let { authTypes ->
            employeeList.setAuthFilter(authTypes, false)
        }
        employeeList.setQuery(uiState.value.searchQuery)
        // Read once the profile has loaded (on a cold start it loads after this screen opens).
        scope.launch {
        // first suspends until a profile with an id other than -1 arrives. Admins get an empty
        // auth set and canAddNew; everyone else gets null, which turns addAuthType and
        // removeAuthType into no-ops.
        val isAdmin = sessionManager.stateFlow.first { it.id != -1L }.isAdmin
        uiState.update {
            it.copy(
                selectedAuthTypes = if (isAdmin) {
                    persistentSetOf()
                } else {
                    null
                },
                canAddNew = isAdmin
            )
        }
        }
        scope.launch {
            employeeList.itemsFlow.collect { list ->
                uiState.update { state ->
                    if (needsListRefresh) {
                        // The flag is consumed by the first list emission after a sorting change.
                        // For example, setSorting sets it to true, the next list triggers
                        // ScrollToItem(0), and the flag returns to false, so later emissions keep
                        // the scroll position.
                        dispatchUiAction(EmployeeNavigation.ScrollToItem(index = 0))
                    }
                    needsListRefresh = false
                    state.copy(employees = list.toPersistentSet())
                }
            }
        }
        scope.launch {
            employeeList.getState().collect { state ->
                uiState.update { prevState ->
                    when (state) {
                        // Both loading variants show the loading indicator and clear any previous
                        // error; every other ListState besides ERROR clears both flags.
                        ListState.LOADING, ListState.REFRESH_LOADING -> prevState.copy(
                            loading = true,
                            error = false
                        )
                        ListState.ERROR -> prevState.copy(
                            loading = false,
                            error = true
                        )
                        else -> prevState.copy(
                            loading = false,
                            error = false
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null when the subscription call does not succeed or any value in the chain is null,
     * so callers can tell a failed check from "no licences". For example, availableLicenses 0
     * gives false and 3 gives true.
     */
    private suspend fun hasAvailableLicences(): Boolean? {
        val receiptResult = employeeService.getSubscription()
        return (receiptResult as? Result.Success)?.value?.receipt?.availableLicenses?.let {
            it > 0
        }
    }

    /**
     * On success the source updates its own list for this employee instead of reloading; a result
     * that is neither Success nor Error changes nothing.
     */
    fun suspendEmployee(employee: Employee) {
        scope.launch {
            val suspendResult = employeeService.suspendEmployee(employee.id)
            if (suspendResult is Result.Error) {
                dispatchUiAction(EmployeeNavigation.ShowErrorDialog)
            }
            if (suspendResult is Result.Success) {
                employeeList.onEmployeeSuspended(employee)
            }
        }
    }

    fun resumeEmployee(employee: Employee) {
        scope.launch {
            // The licence check runs before unsuspending: null shows the error dialog, false opens
            // the no-licences screen, and only true calls the server.
            val hasLicences = hasAvailableLicences()
            when (hasLicences) {
                null -> dispatchUiAction(EmployeeNavigation.ShowErrorDialog)
                false -> dispatchUiAction(EmployeeNavigation.NavigateToNoLicenses)
                true -> {
                    val unsuspendResult = employeeService.unsuspendEmployee(employee.id)
                    if (unsuspendResult is Result.Error) {
                        dispatchUiAction(EmployeeNavigation.ShowErrorDialog)
                    }
                    if (unsuspendResult is Result.Success) {
                        employeeList.onEmployeeResumed(employee)
                    }
                }
            }
        }
    }

    /**
     * Follows the same pattern as suspendEmployee: an error shows a dialog, and success removes or
     * updates the employee locally through the source.
     */
    fun kickEmployee(employee: Employee) {
        scope.launch {
            val kickResult = employeeService.kickEmployee(employee.id)
            if (kickResult is Result.Error) {
                dispatchUiAction(EmployeeNavigation.ShowErrorDialog)
            }
            if (kickResult is Result.Success) {
                employeeList.onEmployeeKicked(employee)
            }
        }
    }

    fun setSorting(sorting: EmployeeSorting) {
        uiState.update {
            it.copy(sorting = sorting)
        }
        employeeList.setSorting(sorting)
        // The flag is set here so that the next list emission from the re-sorted source scrolls
        // back to the top.
        needsListRefresh = true
    }

    fun addRole(role: Role) {
        // add returns a new persistent set, so the same new set is stored in the state and handed
        // to the source.
        val newRoles = uiState.value.selectedRoles.add(role)
        uiState.update {
            it.copy(selectedRoles = newRoles)
        }
        employeeList.setRoleFilter(newRoles)
    }

    fun removeRole(role: Role) {
        val newRoles = uiState.value.selectedRoles.remove(role)
        uiState.update {
            it.copy(selectedRoles = newRoles)
        }
        employeeList.setRoleFilter(newRoles)
    }

    fun addStatus(status: AccountStatus) {
        val newStatuses = uiState.value.selectedStatuses.add(status)
        uiState.update {
            it.copy(selectedStatuses = newStatuses)
        }
        employeeList.setStatusFilter(newStatuses)
    }

    fun removeStatus(status: AccountStatus) {
        val newStatuses = uiState.value.selectedStatuses.remove(status)
        uiState.update {
            it.copy(selectedStatuses = newStatuses)
        }
        employeeList.setStatusFilter(newStatuses)
    }

    fun addAuthType(authType: AuthType) {
        // Does nothing while selectedAuthTypes is null, which is the case for non-admins and
        // before the profile has loaded.
        uiState.value.selectedAuthTypes?.add(authType)?.let { newSet ->
            uiState.update {
                it.copy(selectedAuthTypes = newSet)
            }
            employeeList.setAuthFilter(newSet)
        }
    }

    fun removeAuthType(authType: AuthType) {
        uiState.value.selectedAuthTypes?.remove(authType)?.let { newSet ->
            uiState.update {
                it.copy(selectedAuthTypes = newSet)
            }
            employeeList.setAuthFilter(newSet)
        }
    }

    /**
     * Most events only dispatch a navigation action; search text, list positions and refresh are
     * the ones that reach the data source.
     */
    fun onUiEvent(uiEvent: EmployeeListEvent) {
        when (uiEvent) {
            is EmployeeListEvent.OnSearchQueryChange -> {
                uiState.update {
                    it.copy(searchQuery = uiEvent.query)
                }
                employeeList.setQuery(uiEvent.query)
            }
            is EmployeeListEvent.OnEmployeeActionsClick -> {
                dispatchUiAction(
                    EmployeeNavigation.OpenEmployeeActions(uiEvent.employee)
                )
            }
            EmployeeListEvent.OnAddEmployeeClick -> {
                dispatchUiAction(EmployeeNavigation.NavigateToInviteEmployee)
            }
            is EmployeeListEvent.OnEmployeeClick -> {
                dispatchUiAction(EmployeeNavigation.NavigateToEmployee(uiEvent.employee))
            }
            EmployeeListEvent.OnSearchClick -> uiState.update {
                it.copy(searchQuery = "")
            }
            EmployeeListEvent.OnAuthSelectorClick -> {
                dispatchUiAction(EmployeeNavigation.OpenAuthSelector)
            }
            EmployeeListEvent.OnRolesSelectorClick -> {
                dispatchUiAction(EmployeeNavigation.OpenRoleSelector)
            }
            EmployeeListEvent.OnSortingSelectorClick -> {
                dispatchUiAction(EmployeeNavigation.OpenSortingSelector)
            }
            EmployeeListEvent.OnStatusSelectorClick -> {
                dispatchUiAction(EmployeeNavigation.OpenStatusSelector)
            }
            is EmployeeListEvent.OnListPositionsChange -> {
                // Passes the positions the list currently shows on to the source.
                employeeList.onListPositionsChanged(uiEvent.listPositions)
            }
            EmployeeListEvent.OnRefresh -> {
                // The reload that follows is reported through getState, so the loading flags in
                // the state are set by the collector in init.
                employeeList.invalidate()
            }
        }
    }

    /**
     * Reads the company store's current value at call time, so the result may be null.
     */
    fun getCompanyName(): String? {
        return companyStore.currentValue().name
    }

    /**
     * True only for an employee who is not suspended and holds the ADMIN role, while the signed-in
     * user's id equals the company's ownerId. For example, a suspended admin gives false even when
     * the current user owns the company.
     */
    fun isOwnerAdmin(employee: Employee): Boolean {
        return !employee.suspended &&
            employee.role == Role.ADMIN &&
            companyStore.currentValue().ownerId == userStore.latestId()
    }

    fun reloadEmployees() {
        // Only scrolls to the first item; no data is fetched here.
        dispatchUiAction(EmployeeNavigation.ScrollToItem(0))
    }

    fun canDeleteEmployee(employee: Employee): Boolean {
        // Deletion needs both a suspended employee and the "employees_delete" feature enabled in
        // Config.
        return employee.suspended && Config.hasFeature("employees_delete")
    }
}
