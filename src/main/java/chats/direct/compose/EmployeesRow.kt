/*
 * Renders a horizontally scrolling row of employee tiles, at most one trailing action tile, and a
 * divider beneath. Nothing at all is drawn when the entry is null or has no employees. The
 * add-employee tile takes precedence over the all-employees tile, and both are built by ActionItem
 * at the same 96×108 size as employee tiles. Taps go through debouncedClickable to the caller's
 * callbacks, with the tapped Employee passed for employee tiles.
 */
package chats.direct.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.chats.direct.Employee
import app.chats.direct.EmployeesEntry
import app.chats.direct.R
import app.images.Avatar
import app.images.onlineIndicator
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable

@Composable
fun EmployeesRow(
    lazyListState: LazyListState,
    employees: EmployeesEntry?,
    showAddEmployee: Boolean,
    onEmployeeClick: (Employee) -> Unit,
    onAddEmployeeClick: () -> Unit,
    onAllEmployeesClick: () -> Unit,
) {
    // A null entry or an empty employee list skips the row and the divider together.
    employees?.let { employees ->
        if (employees.employees.isNotEmpty()) {
            LazyRow(
                state = lazyListState
            ) {
                // No key is supplied, so employee tiles are identified by their position in the
                // list.
                items(employees.employees.size) {
                    EmployeeItem(employees.employees[it], onEmployeeClick)
                }
                // When showAddEmployee is true, the all-employees tile is hidden even if
                // showAllEmployees is set.
                if (showAddEmployee) {
                    // contentType limits composition reuse to items of the same kind.
                    item(contentType = "add_employee") {
                        AddEmployeeItem(onAddEmployeeClick)
                    }
                } else if(employees.showAllEmployees) {
                    item(contentType = "all_employees") {
                        AllEmployeesItem(onAllEmployeesClick)
                    }
                }
            }

            // Drawn only alongside a non-empty row, separating it from the content below.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}

@Composable
fun EmployeeItem(
    data: Employee,
    onClick: (Employee) -> Unit,
) {
    // Padding comes after debouncedClickable, so the whole 96×108 tile, padding included, responds
    // to taps.
    Column(
        modifier = Modifier
            .size(96.dp, 108.dp)
            .debouncedClickable(onClick = { onClick(data) })
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 64dp avatar with a 10dp online indicator driven by data.online.value.
        Avatar(
            data.image,
            64.dp,
            Modifier.onlineIndicator(data.online.value, 10.dp)
        )

        // Long names stay on one line and end in an ellipsis.
        Text(
            text = data.name,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun AddEmployeeItem(
    onClick: () -> Unit,
) {
    ActionItem(
        R.drawable.ic_add_employee,
        R.string.add_employee,
        onClick
    )
}

@Composable
fun AllEmployeesItem(
    onClick: () -> Unit,
) {
    ActionItem(
        R.drawable.ic_all_employees,
        R.string.all_employees,
        onClick
    )
}

@Composable
private fun ActionItem(
    icon: Int,
    label: Int,
    onClick: () -> Unit
) {
    // Unlike EmployeeItem, no inner padding is applied, so the icon sits at the tile's top edge.
    Column(
        modifier = Modifier
            .size(96.dp, 108.dp)
            .debouncedClickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 64dp circle outline minus 20dp padding on each side leaves 24dp for the glyph; the
        // null argument gives it no content description.
        showVectorIcon(
            icon,
            null,
            Modifier
                .size(64.dp)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                .padding(20.dp),
            MaterialTheme.colorScheme.primary
        )

        // The label resource is resolved here and is truncated like employee names.
        Text(
            text = stringResource(label),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
