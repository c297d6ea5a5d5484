/*
 * Renders task groups as a lazy column of card-like sections, where each group gives a header, its
 * task rows, and a placeholder row if it has no tasks. TaskList builds a TaskListContent holding
 * the data and callbacks, then calls its renderContent inside an AnimatedVisibility. The card
 * shape comes only from modifiers: headers after the first get a top shadow, and the last row of
 * each group gets the bottom shadow and spacing.
 */
package app.tasks.components

import app.tasks.groups.TaskListItem
import ui.list.ListState
import app.ui.modifiers.clipShadow
import ui.theme.subtleShadow
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbero.model.task.Task
import org.joda.time.LocalDate

// Slide-in offset: 5% of the full height.
private fun staggerDelay(index: Int): Int {
    // The argument is the content's full height from slideInVertically, so for 400 px, 400 * 0.05
    // = 20.0 truncates to a 20 px starting offset.
    return (index * 0.05).toInt()
}

@Composable
fun TaskList(
    items: List<TaskListItem>,
    state: ListState,
    listState: LazyListState,
    hasFab: Boolean,
    onCheck: (Long, Boolean) -> Unit,
    onClick: (Long) -> Unit,
    onLongClick: (Task) -> Unit,
    onCreate: (LocalDate) -> Unit,
) = TaskListContent(
        items = items,
        listState = listState,
        hasFab = hasFab,
        onCheck = onCheck,
        onClick = onClick,
        onLongClick = onLongClick,
        onCreate = onCreate
    ).run {
        // Hidden while loading or when there are no groups; entry fades and slides together over
        // 150 ms, and exit only fades with the default spec.
        AnimatedVisibility(
            visible = items.isNotEmpty() && state != ListState.LOADING,
            modifier = Modifier.fillMaxWidth(),
            enter = fadeIn(animationSpec = tween(150)) +
                    slideInVertically(initialOffsetY = { staggerDelay(it) }, animationSpec = tween(150)),
            exit = fadeOut()
        ) {
            renderContent(this)
        }
    }

private class TaskListContent(
    private val items: List<TaskListItem>,
    private val listState: LazyListState,
    private val hasFab: Boolean,
    private val onCheck: (Long, Boolean) -> Unit,
    private val onClick: (Long) -> Unit,
    private val onLongClick: (Task) -> Unit,
    private val onCreate: (LocalDate) -> Unit,
) {
    @Composable
    fun renderContent(scope: AnimatedVisibilityScope) {
        val navigationBarsPadding = WindowInsets.navigationBars.asPaddingValues()
        LazyColumn(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface)
                .fillMaxWidth(),
            state = listState,
            contentPadding = navigationBarsPadding,
        ) {
            buildTaskLazyList(this)
        }
    }

    private fun buildTaskLazyList(scope: LazyListScope) {
        // LazyColumn keys must be unique across the whole list, so headers and placeholders add
        // different suffixes to the header id and tasks use their own id.
        items.forEachIndexed { index, group ->
            scope.item(key = "${group.header.id}_header") {
                HeaderItemContent(group, onCreate, index)
            }

            scope.items(
                count = group.tasks.size,
                key = { i -> taskKey(i, group.tasks[i]) },
            ) { i ->
                TaskItemContent(group.tasks, i, group, index, hasFab)
            }

            // With no tasks, no row would carry the group's bottom shadow, so this row closes the
            // card instead.
            if (group.tasks.isEmpty()) {
                scope.item(key = "${group.header.id}_empty") {
                    EmptyPlaceholderContent(index, items, hasFab)
                }
            }
        }
    }

    private fun taskKey(index: Int, task: Task) = task.id

    @Composable
    private fun HeaderItemContent(
        group: TaskListItem,
        onCreate: (LocalDate) -> Unit,
        index: Int
    ) {
        // The first header has no card above it, so only later headers clip an 8 dp top shadow to
        // start a new card.
        TaskHeaderItem(
            group.header,
            onCreate,
            modifier = if (index == 0) Modifier else Modifier.clipShadow(clipTop = 8.dp).subtleShadow()
        )
    }

    @Composable
    private fun TaskItemContent(
        tasks: List<Task>,
        index: Int,
        group: TaskListItem,
        groupIndex: Int,
        hasFab: Boolean,
    ) {
        // Only a group's last task gets the bottom padding and shadow, and the padding is 88 dp
        // instead of 8 dp when this is the final group and hasFab is true.
        TaskItem(
            task = tasks[index],
            onCheck = onCheck,
            onClick = onClick,
            onLongClick = onLongClick,
            modifier = if (index != group.tasks.lastIndex) {
                Modifier
            } else {
                Modifier
                    .padding(bottom = if (groupIndex == items.lastIndex && hasFab) 88.dp else 8.dp)
                    .clipShadow(clipBottom = 8.dp)
                    .subtleShadow()
            },
        )
        // Dividers go between rows only, so in a three-task group rows 0 and 1 get one; the
        // surfaceVariant background fills the 56 dp indent.
        if (index != group.tasks.lastIndex) {
            HorizontalDivider(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(start = 56.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }

    /**
     * Uses the same bottom padding, clip and shadow as a group's last task, so an empty group
     * closes the same way.
     */
    @Composable
    private fun EmptyPlaceholderContent(
        index: Int,
        items: List<TaskListItem>,
        hasFab: Boolean
    ) = TaskEmptyItem(
        modifier = Modifier
            .padding(bottom = if (index == items.lastIndex && hasFab) 88.dp else 8.dp)
            .clipShadow(clipBottom = 8.dp)
            .subtleShadow(),
    )
}
