/*
 * Lists every action the employee list screen can report as one sealed type, so handlers can match
 * on all cases; actions without data are singleton objects, while search, employee and list
 * position actions carry their values.
 */
package employee.ui

import app.employee.Employee
import ui.list.ListPositions

sealed interface EmployeeListEvent {
    data object OnRefresh : EmployeeListEvent
    data object OnAuthSelectorClick : EmployeeListEvent
    data object OnStatusSelectorClick : EmployeeListEvent
    data object OnRolesSelectorClick : EmployeeListEvent
    data object OnSortingSelectorClick : EmployeeListEvent
    data object OnSearchClick : EmployeeListEvent
    data object OnAddEmployeeClick : EmployeeListEvent
    /**
     * The query is nullable, like searchQuery in EmployeeListState.
     */
    data class OnSearchQueryChange(val query: String?) : EmployeeListEvent
    data class OnEmployeeClick(val employee: Employee) : EmployeeListEvent
    data class OnEmployeeActionsClick(val employee: Employee) : EmployeeListEvent
    data class OnListPositionsChange(val listPositions: ListPositions) : EmployeeListEvent
}
