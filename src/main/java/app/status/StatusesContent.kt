/*
 * Lays out the status form as a Box holding a Column, with the appbar above a weighted LazyColumn.
 * The save button is drawn on top at the bottom end. The caller passes every field value in as a
 * plain parameter. Deleting, applying and saving templates go straight to viewModel. List rows are
 * keyed by origin and id, so a user template and a preset with the same id never collide.
 */
package app.status

import app.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.compose.SimpleAppbar
import com.belbero.model.user.status.UserStatus
import com.belbero.model.user.status.UserStatusDuration
import com.belbero.model.user.status.UserStatusTemplate
import org.joda.time.DateTime

/**
 * The status form: title and emoji field, duration menu, then the user's own templates (which can
 * be deleted) and the company presets. The save button floats over the list's bottom end.
 */
@Composable
internal fun StatusesContent(
    status: UserStatus?,
    emoji: String?,
    title: String,
    expiresAt: DateTime?,
    duration: UserStatusDuration,
    templates: List<UserStatusTemplate>,
    userTemplates: List<UserStatusTemplate>,
    onBack: () -> Unit,
    onSelectEmoji: () -> Unit,
    onDurationSelected: (UserStatusDuration) -> Unit,
    viewModel: StatusesViewModel,
) {
    // The Box lets SaveStatusButton overlay the list. It comes after the Column, so it is drawn
    // above it.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        Column(modifier = Modifier.fillMaxSize()) {
            SimpleAppbar(
                title = stringResource(R.string.set_status),
                onNavigationClick = onBack,
            )
            // weight(1f) gives the list whatever height is left under the appbar, so the list
            // scrolls rather than growing past the screen.
            LazyColumn(modifier = Modifier.weight(1f)) {
                item(key = "fields") {
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // The emoji goes in as the title argument, and the status text goes in as
                        // statusText.
                        StatusInputField(
                            statusText = title,
                            title = emoji,
                            onEmojiChange = onSelectEmoji,
                            viewModel = viewModel,
                        )
                        TimeStatusDropdown(
                            time = expiresAt,
                            selectedDuration = duration,
                            onSelectDuration = onDurationSelected,
                        )
                    }
                }
                // The header is added only when either list has rows. With both lists empty, the
                // list shows just the fields.
                if (userTemplates.isNotEmpty() || templates.isNotEmpty()) {
                    item(key = "header", content = StatusesContentSingletons.content)
                }
                // The prefixes keep keys unique: a user template and a preset both with id 5
                // become "user_5" and "preset_5". LazyColumn rejects duplicate keys.
                items(userTemplates, key = { "user_${it.id}" }) { template ->
                    StatusListItem(
                        template = template,
                        canDelete = true,
                        onDelete = { viewModel.deleteTemplate(template.id) },
                        onFill = { viewModel.applyTemplate(template) },
                    )
                }
                // Presets cannot be removed, so they get canDelete false and a no-op onDelete.
                // Filling works the same as for user templates.
                items(templates, key = { "preset_${it.id}" }) { template ->
                    StatusListItem(
                        template = template,
                        canDelete = false,
                        onDelete = {},
                        onFill = { viewModel.applyTemplate(template) },
                    )
                }
            }
        }
        // The button receives the form's current values, not the template lists.
        SaveStatusButton(
            status = status,
            statusText = title,
            emoji = emoji,
            expiresAt = expiresAt,
            viewModel = viewModel,
            modifier = Modifier.align(Alignment.BottomEnd),
        )
    }
}
