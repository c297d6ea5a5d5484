package app.chats.direct

import kotlinx.collections.immutable.ImmutableList

/**
 * Represents a list of employees entry in the chat list.
 *
 * @property employees the list of employees
 * @property showAllEmployees whether to show all employees in the list
 */
data class EmployeesEntry(
    val employees: ImmutableList<Employee>,
    val showAllEmployees: Boolean,
) : ListEntry {

    /**
     * Fixed key, so a list holds at most one such entry; lazy lists need unique keys.
     */
    override val key = "employees_list"

    override fun getContentType() = "employees_list"
}
