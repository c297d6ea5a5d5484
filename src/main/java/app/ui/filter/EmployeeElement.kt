/*
 * Draws one employee as a clickable row of fixed height inside a lazy list: an avatar with an
 * online indicator, a name and subtitle column, and a more-actions button when the employee allows
 * it. The row and the button report clicks only by passing EmployeeListEvent values to the single
 * onUiEvent callback. The only state read is the employee's online flow, which is collected for
 * the indicator. The last row gets a bottom clip and a shadow so the list ends on a shaped edge.
 */
package app.ui.filter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.utils.IconButton
import app.employee.Employee
import app.employees.R
import app.images.Avatar
import app.images.onlineIndicator
import td.LazyListElement
import app.ui.modifiers.clipShadow
import app.ui.modifiers.debouncedClickable
import androidx.compose.foundation.layout.height
import ui.theme.icon
import ui.theme.subtleShadow
import employee.ui.EmployeeListEvent

@Composable
fun LazyItemScope.EmployeeElement(
    employee: Employee,
    onUiEvent: (EmployeeListEvent) -> Unit,
    isLastItem: Boolean
) {
    // animateItem needs the LazyItemScope receiver, which is why this composable is an extension
    // on it. It animates rows by the item key, which EmployeesList sets to employee.id.
    val itemModifier = Modifier.animateItem()

    LazyListElement(
        modifier = if (isLastItem) {
            // Only the last row is clipped 8.dp at the bottom and then shadowed. Every other row
            // keeps the plain animated modifier.
            itemModifier.clipShadow(clipBottom = 8.dp).subtleShadow()
        } else {
            itemModifier
        },
        // The first commit's row took showDivider = !isLastItem and height = 72.dp; this
        // LazyListElement draws no divider, so only the height is kept.
    ) {
        // The click modifier comes before the padding, so the padded area is clickable too. The
        // end padding is 0 because the actions button adds its own 8.dp, and the text pads 16.dp
        // itself when there is no button.
        Row(modifier = Modifier.height(72.dp).debouncedClickable(onClick = {
            onUiEvent(EmployeeListEvent.OnEmployeeClick(employee))
        }).padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            EmployeeAvatar(
                employee = employee
            )

            Spacer(Modifier.width(16.dp))

            EmployeeInfo(
                employee = employee
            )

            EmployeeActions(
                employee = employee,
                onUiEvent = onUiEvent
            )
        }
    }
}

@Composable
private fun EmployeeAvatar(
    employee: Employee
) {

    // The indicator shows offline until the flow emits its first value.
    val isOnline by employee.online
        .collectAsState(false)

    Avatar(
        image = employee.avatarImage,
        size = 40.dp,
        modifier = Modifier.onlineIndicator(isOnline, 10.dp)
    )
}

@Composable
private fun RowScope.EmployeeInfo(
    employee: Employee
) {
    // weight(1f) gives the text whatever width the avatar and button leave, so long names
    // ellipsize instead of pushing the button off the row.
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = employee.displayName,
            style = MaterialTheme.typography.titleMedium,
            color = if (employee.suspended)
                MaterialTheme.colorScheme.onSurfaceVariant
            else
                MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(end = 16.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // Blank job titles are left out of the subtitle
        Text(
            text = listOfNotNull(
                employee.nickname,
                employee.jobTitle
                    .ifBlank {
                        // For example, nickname "Sam" with job title "Designer" gives "Sam •
                        // Designer", and "Sam" with a blank title gives just "Sam".
                        null
                    }
            ).joinToString(" • "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = if (employee.actionsAvailable) 0.dp else 16.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun EmployeeActions(
    employee: Employee,
    onUiEvent: (EmployeeListEvent) -> Unit
) {
    // With no actions nothing is drawn, and the subtitle keeps a 16.dp end padding instead.
    if (employee.actionsAvailable) {
        IconButton(
            icon = R.drawable.ic_more_actions,
            onClick = {
                onUiEvent(EmployeeListEvent.OnEmployeeActionsClick(employee))
            },
            modifier = Modifier.padding(end = 8.dp).size(40.dp),
            tint = MaterialTheme.colorScheme.icon
        )
    }
}
