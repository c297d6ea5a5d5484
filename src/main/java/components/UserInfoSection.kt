package components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.compose.utils.collectAsNullableState
import app.profile.CustomTagsFieldData
import app.profile.FieldData
import app.profile.ListFieldData
import app.profile.ScreenState
import app.profile.SimpleFieldData
import app.profile.SystemTagsFieldData
import app.profile.UserScreenAction
import loaders.chat.TagTask
import user.preview.ui.LayoutState

/**
 * The "info" tab of a user's preview: the user's contact rows (nickname, time zone, phone, e-mail,
 * department, tags) then their custom properties. A tap on a row sends FieldClick, a long press
 * FieldLongClick. Nothing is listed until the user has loaded.
 */
@Composable
fun UserInfoSection(
    layoutState: LayoutState,
    uiState: ScreenState,
    scrollState: ScrollState,
    elevated: Boolean,
    onUiEvent: (UserScreenAction) -> Unit,
) {
    val content = uiState.asContent()
    Surface(
        modifier = Modifier.fillMaxSize(),
        tonalElevation = if (elevated) 1.dp else 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(scrollState)) {
            content?.mainFields?.forEach { InfoRow(it, onUiEvent) }
            content?.additionalFields?.forEach { InfoRow(it, onUiEvent) }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun InfoRow(field: FieldData, onUiEvent: (UserScreenAction) -> Unit) {
    when (field) {
        is SimpleFieldData -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { onUiEvent(UserScreenAction.FieldClick(field)) },
                    onLongClick = { onUiEvent(UserScreenAction.FieldLongClick(field)) },
                )
                .padding(16.dp)
        ) {
            Text(field.value, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(
                field.name ?: stringResource(field.nameRes),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        is ListFieldData -> Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(field.key, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(
                stringResource(R.string.user_info_time_zone),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        is SystemTagsFieldData -> TagsRow(null, field.tags)
        is CustomTagsFieldData -> TagsRow(field.name, field.tags)
    }
}

@Composable
private fun TagsRow(name: String?, tags: List<TagTask>) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        if (name != null) {
            Text(name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each tag's name shows once its task has loaded it.
        val names = tags.mapNotNull { it.collectAsNullableState().value?.name }
        Text(names.joinToString(", "), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
    }
}
