package employee.ui

import collections.ItemList
import collections.Lists
import com.belbero.model.user.Role
import app.employee.Employee
import model.AccountStatus
import model.AuthType
import model.EmployeeSorting

/**
 * Immutable screen snapshot. selectedAuthTypes is nullable, so null is a separate value from an
 * empty selection.
 */
data class EmployeeListState(
    val searchQuery: String?,
    val sorting: EmployeeSorting,
    val selectedRoles: ItemList<Role>,
    val selectedStatuses: ItemList<AccountStatus>,
    val selectedAuthTypes: ItemList<AuthType>?,
    val employees: ItemList<Employee>,
    val loading: Boolean,
    val error: Boolean,
    val canAddNew: Boolean
) {
    companion object {
        /**
         * Starts with only Active accounts selected, oldest first, nothing loaded and adding not
         * allowed.
         */
        fun createInitialState(): EmployeeListState {
            return EmployeeListState(
                searchQuery = null,
                sorting = EmployeeSorting.OldFirst,
                selectedRoles = Lists.empty(),
                selectedStatuses = Lists.of(AccountStatus.Active),
                selectedAuthTypes = null,
                employees = Lists.empty(),
                loading = false,
                error = false,
                canAddNew = false
            )
        }
    }

    // True when no search is active and new employees may be added.
    fun isEmptyWithAddOption(): Boolean {
        // Looks only at the search and the permission flag, never at employees, loading or error.
        return searchQuery == null && canAddNew
    }
}
