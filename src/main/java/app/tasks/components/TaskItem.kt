/*
 * Draws one task row: a checkbox driven by doneAt, the task text (struck through when done,
 * recoloured when overdue), an optional info line, and a bottom row with a priority badge and
 * performer avatars. Clicks, long clicks and checkbox changes only forward the task or its id to
 * the caller's callbacks, and no state is held here. The private helpers build the info text and
 * avatar lists inside remember(task), so they recompute only when a different task value arrives.
 */
package app.tasks.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.images.Avatar
import app.ui.buttons.Checkbox
import app.ui.modifiers.debouncedClickable
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.task.Priority
import com.belbero.model.task.Task

@Composable
fun TaskItem(
	task: Task,
	onCheck: (taskId: Long, checked: Boolean) -> Unit,
	onClick: (taskId: Long) -> Unit,
	onLongClick: (task: Task) -> Unit,
	modifier: Modifier = Modifier
) {
	Row(
		modifier = modifier
			.background(MaterialTheme.colorScheme.surface)
			.fillMaxWidth()
			.debouncedClickable(
				onClick = { onClick(task.id) },
				onLongClick = { onLongClick(task) }
			),
	) {
		// Checked means doneAt is set; the new value goes to onCheck without touching the task, so
		// the box only changes once the caller supplies an updated task.
		Checkbox(
			checked = task.doneAt != null,
			onCheckedChange = { onCheck(task.id, it) },
		)

		Column(
			modifier = Modifier
				.padding(top = 14.dp, start = 8.dp, end = 16.dp, bottom = 16.dp)
				.weight(1f)
		) {
			Text(
				text = task.content,
				style = MaterialTheme.typography.titleSmall,
				color = if (task.isOverdue()) colorResource(Priority.VERY_IMPORTANT.colorRes) else MaterialTheme.colorScheme.onSurface,
				textDecoration = if (task.isDone()) TextDecoration.LineThrough else TextDecoration.None,
				maxLines = 4
			)

			formattedInfo(task)?.let {
				Text(
					text = it,
					modifier = Modifier.padding(top = 2.dp),
					style = MaterialTheme.typography.bodyMedium,
					color = MaterialTheme.colorScheme.onSurfaceVariant
				)
			}

			// Tall enough for either a priority label or an avatar
			val labelHeight = with(LocalDensity.current) { MaterialTheme.typography.labelMedium.fontSize.toDp() } + 8.dp
			// Height is the labelMedium font size as dp plus 8dp, and never below 20dp, which is
			// the avatar size; a 12sp font at font scale 1 gives 12dp + 8dp = 20dp.
			Row(
				modifier = Modifier
					.padding(top = 8.dp)
					.height(labelHeight.coerceAtLeast(20.dp)),
				horizontalArrangement = Arrangement.spacedBy(8.dp),
				verticalAlignment = Alignment.CenterVertically
			) {
				// Open tasks show the priority badge and all assigned performers, while done tasks
				// show only the single avatar from task.performer.
				if (!task.isDone()) {
					task.priority.takeIf { it != Priority.NORMAL }
						?.let {
							Text(
								text = stringResource(it.stringRes),
								style = MaterialTheme.typography.labelMedium,
								color = Color.White,
								modifier = Modifier
									.padding(end = 8.dp)
									.background(colorResource(it.colorRes), RoundedCornerShape(4.dp))
									.padding(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
							)
						}

					// At most three avatars are drawn; with five performers the row shows three
					// avatars followed by "+ 2".
					performersAvatars(task).take(3).forEach {
						Avatar(
							image = it,
							size = 20.dp
						)
					}
					if (task.performers.size > 3) {
						Text(
							text = "+ ${task.performers.size - 3}",
							color = MaterialTheme.colorScheme.onSurfaceVariant
						)
					}
				} else {
					performerAvatar(task)
						?.let {
							Avatar(
								image = it,
								size = 20.dp
							)
						}
				}
			}
		}
	}
}

@Composable
private fun formattedInfo(task: Task): String? {
	val context = LocalContext.current
	// A done task with a performer shows the performer name and completion time, then chatName on
	// its own line if present. Otherwise, when a due date or chat name exists, the two are joined
	// with " · " after dropping blank or null parts. With neither, it returns null and no info
	// line is drawn.
	return remember(task) {
		when {
			task.doneAt != null && task.performer != null -> listOfNotNull(
				"${task.performer?.displayName}, ${task.doneAt?.toString("dd.MM.yy в HH:mm")}",
				task.chatName,
			).joinToString(",\n")

			task.dueAt != null || task.chatName != null -> listOf(
				task.formattedDueAt(context),
				task.chatName
			)
				.filter { !it.isNullOrBlank() }
				.joinToString(" · ")

			else -> null
		}
	}
}

@Composable
private fun performerAvatar(task: Task): AvatarImage? {
	return remember(task) {
		task.performer?.thumbAvatarImage()
	}
}

@Composable
private fun performersAvatars(task: Task): List<AvatarImage> {
	return remember(task) {
		task.performers.map { it.thumbAvatarImage() }
	}
}
