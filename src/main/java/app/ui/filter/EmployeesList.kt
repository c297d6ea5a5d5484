/*
 * Lists the employee rows in a LazyColumn, then adds a spinner item while uiState.loading is true.
 * The content padding is the navigation bar insets plus extra bottom space in the
 * empty-with-add-option state. Rows are keyed by employee.id and only the final row is flagged as
 * last.
 */
package app.ui.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.compose.utils.plus
import employee.ui.EmployeeListEvent
import employee.ui.EmployeeListState

@Composable
fun EmployeesList(
    uiState: EmployeeListState,
    onUiEvent: (EmployeeListEvent) -> Unit,
    lazyListState: LazyListState
) {
    val insetsPadding = WindowInsets.navigationBars.asPaddingValues()

    // In that state, 88.dp is added below the content on top of the insets.
    val contentPadding = if (uiState.isEmptyWithAddOption()) {
        PaddingValues(bottom = 88.dp)
    } else {
        PaddingValues(0.dp)
    }

    LazyColumn(
        state = lazyListState,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding + insetsPadding,
        verticalArrangement = if (uiState.employees.isEmpty()) {
            Arrangement.Center
        } else {
            Arrangement.Bottom
        }
    ) {
        // The list copy gives itemsIndexed its items and gives lastIndex for the last-row check.
        // For example, with 3 employees only index 2 gets isLastItem.
        val employees = uiState.employees.toList()

        itemsIndexed(
            items = employees,
            key = { _, employee ->
                employee.id
            },
            contentType = { _, _ ->
                "employee element!"
            }
        ) { at, employee ->
            EmployeeElement(
                employee = employee,
                onUiEvent = onUiEvent,
                isLastItem = at == employees.lastIndex
            )
        }

        // The spinner is appended after the rows, so it appears below the existing rows while more
        // are loading.
        if (uiState.loading) {
            item(contentType = "loading spinner!") {
                CircularProgressIndicator(Modifier.size(36.dp).fillMaxWidth().padding(top = 16.dp))
            }
        }
    }
}
