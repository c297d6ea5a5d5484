/*
 * Holds an immutable snapshot of the employee list screen: its filters, sorting, loaded employees
 * and loading or error flags. Persistent sets keep the collections unchangeable, so a new state is
 * made by copying with changed fields.
 */
package employee.ui

import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import com.belbero.model.user.Role
import app.employee.Employee
import employee.filter.AccountStatus
import employee.filter.AuthType
import employee.filter.EmployeeSorting

data class EmployeeListState(
    val searchQuery: String?,
    val sorting: EmployeeSorting,
    val selectedRoles: PersistentSet<Role>,
    val selectedStatuses: PersistentSet<AccountStatus>,
    val selectedAuthTypes: PersistentSet<AuthType>?,
    val employees: PersistentSet<Employee>,
    val loading: Boolean,
    val error: Boolean,
    val canAddNew: Boolean
) {
    companion object {
        /**
         * Starts with no search, oldest-first sorting, no role filter, only Active status
         * selected, auth types left null rather than empty, no employees, and adding disabled
         * until set otherwise.
         */
        fun createInitialState(): EmployeeListState {
            return EmployeeListState(
                searchQuery = null,
                sorting = EmployeeSorting.OldFirst,
                selectedRoles = persistentSetOf(),
                selectedStatuses = persistentSetOf(AccountStatus.Active),
                selectedAuthTypes = null,
                employees = persistentSetOf(),
                loading = false,
                error = false,
                canAddNew = false
            )
        }
    }

    // True when no search is active and new employees may be added.
    fun isEmptyWithAddOption(): Boolean {
        // Only null counts as no search, so an empty query string still makes this false.
        return searchQuery == null && canAddNew
    }
}
