package app.ui.filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.employees.R
import app.ui.designsystem.EmptyOrErrorState

@Composable
fun EmployeesEmptyState(
    filter: String?
) {
    EmptyOrErrorState(
        emptyDesc = if (filter?.isEmpty() != false) {
            stringResource(R.string.employees_empty_desc)
        } else {
            stringResource(
                R.string.employees_empty_filtered_desc,
                filter
            )
        },
        emptyTitle = R.string.employees_empty_title
    )
}
