/*
 * Lists the one-off effects the employee list can ask the UI to perform: opening selectors,
 * scrolling, navigating to other screens, and showing result messages.
 */
package employee.ui

import app.employee.Employee
import actions2.SnackbarAction

sealed interface EmployeeNavigation {
    data object OpenAuthSelector : EmployeeNavigation
    data object OpenStatusSelector : EmployeeNavigation
    data object OpenRoleSelector : EmployeeNavigation
    data object OpenSortingSelector : EmployeeNavigation
    data class ScrollToItem(val index: Int) : EmployeeNavigation
    data class OpenEmployeeActions(val employee: Employee) : EmployeeNavigation

    data class NavigateToEmployee(val employee: Employee) : EmployeeNavigation
    data object NavigateToInviteEmployee : EmployeeNavigation

    data object NavigateToNoLicenses : EmployeeNavigation

    data object ShowEmployeeKicked : EmployeeNavigation
    data object ShowEmployeeSuspended : EmployeeNavigation
    data object ShowEmployeeResumed : EmployeeNavigation
    /**
     * Only this member also extends SnackbarAction, so it can go wherever a SnackbarAction is
     * expected.
     */
    data object ShowErrorDialog : SnackbarAction(), EmployeeNavigation
}
