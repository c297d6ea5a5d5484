/*
 * Shows the empty-list state, and includes the filter text in the description when a non-empty
 * filter is active.
 */
package app.ui.filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.employees.R
import androidx.compose.material3.MaterialTheme
import app.calls.users.EmptyOrErrorState

@Composable
fun EmployeesEmptyState(
    filter: String?
) {
    EmptyOrErrorState(
        icon = R.drawable.ic_employees_empty,
        description = if (filter?.isEmpty() != false) {
            stringResource(R.string.employees_empty_desc)
        } else {
            stringResource(
                R.string.employees_empty_filtered_desc,
                filter
            )
        },
        title = R.string.employees_empty_title,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
