/*
 * Renders the header row for one task group, with a title on the left and, for some day groups, an
 * action button on the right that passes the group's date to onClick. The title helper maps each
 * TaskGroup case to a string resource, or formats the date through the current context. Both the
 * title and the button check compare against LocalDate.now() while composing, so a day group dated
 * today gets the Today label and no button.
 */
package app.tasks.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.phone.formatLocalDate
import app.tasks.Strings
import app.tasks.groups.TaskGroup
import app.ui.buttons.TextButton
import org.joda.time.LocalDate

@Composable
fun TaskHeaderItem(
	groupType: TaskGroup,
	onClick: (LocalDate) -> Unit,
	modifier: Modifier = Modifier
) {
	Row(
		modifier = modifier
			.background(MaterialTheme.colorScheme.surface)
			.padding(start = 16.dp, end = 8.dp, top = 0.dp, bottom = 0.dp)
			.fillMaxWidth()
			.heightIn(min = 48.dp),
		horizontalArrangement = Arrangement.SpaceBetween,
		verticalAlignment = Alignment.CenterVertically
	) {
		Text(
			text = title(groupType),
			style = MaterialTheme.typography.bodyMedium,
			color = MaterialTheme.colorScheme.onSurfaceVariant
		)

		// Only a day group other than today gets the action button. Overdue,
		// Today and Upcoming headers show the title alone.
		if (groupType is TaskGroup.Day && groupType.date != LocalDate.now()) {
			TextButton(
				textRes = Strings.dateAction,
				onClick = { onClick(groupType.date) }
			)
		}
	}
}

@Composable
private fun title(groupType: TaskGroup): String {
	// The when has no else branch, so it compiles only while these four cases cover every
	// TaskGroup subtype; a new subtype needs a branch here.
	return when (groupType) {
		is TaskGroup.Overdue -> stringResource(Strings.groupOverdue)
		is TaskGroup.Day -> if (groupType.date == LocalDate.now()) stringResource(Strings.groupToday)
			else groupType.date.formatLocalDate(LocalContext.current)
		is TaskGroup.Later -> stringResource(Strings.groupUpcoming)
		is TaskGroup.Other -> stringResource(Strings.groupDone)
	}
}
