/*
 * Renders one profile field as a list row and sends taps on it back to the screen as
 * UserScreenAction events. UserField wraps every field in a ListElement, whose elevation is the
 * offset value in dp and which shows as selected when not read-only, then picks a renderer by the
 * field's runtime type. Only the SimpleFieldData path receives onUiEvent; the tag and list
 * renderers get the data alone.
 */
package ui.fields

import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.profile.CustomTagsFieldData
import app.profile.FieldData
import app.profile.ListFieldData
import app.profile.SimpleFieldData
import app.profile.SystemTagsFieldData
import app.profile.UserScreenAction
import app.ui.chips.showVectorIcon
import td.ListElement
import app.ui.modifiers.debouncedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun SimpleField(
    field: SimpleFieldData,
    onUiEvent : (UserScreenAction) -> Unit
) {
    // Keying on the field id ties this row's composition state to that field rather than to its
    // position.
    key(field.id) {
        val viewContext = LocalHapticFeedback.current

        // Each click sends its action first, then fires haptic feedback; the debounced click
        // modifier comes before padding, so the padded area is also touchable.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .debouncedClickable(
                    onLongClick = {
                        onUiEvent(UserScreenAction.FieldLongClick(field))
                        viewContext.performHapticFeedback(HapticFeedbackType.LongPress)
                    },
                    onClick = {
                        onUiEvent(UserScreenAction.FieldClick(field))
                        viewContext.performHapticFeedback(HapticFeedbackType.ContextClick)
                    }
                )
                .padding(16.dp)
                .fillMaxWidth()
        ) {
            // An iconRes of -1 means the field has no icon, so the text column starts right after
            // the row padding.
            if (field.iconRes != -1) {
                showVectorIcon(
                    iconRes = field.iconRes,
                    modifier = Modifier
                        .padding(end = 16.dp)
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = field.value,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
                // A non-null name wins; nameRes is looked up only when name is null.
                Text(
                    text = field.name ?: stringResource(field.nameRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
@Composable
fun UserField(
    fieldData: FieldData,
    readOnly: Boolean,
    offset : Float,
    onUiEvent: (UserScreenAction) -> Unit,
    modifier : Modifier = Modifier
) {
    // Keyed on the whole fieldData, so data that is no longer equal starts a new composition
    // group.
    key(fieldData) {
        ListElement(
            elevation = offset.dp,
            modifier = modifier,
            selected = !readOnly,
        ) {
            // ListFieldData is always drawn as a time zone field here.
            when (fieldData) {
                is SimpleFieldData -> SimpleField(fieldData, onUiEvent)
                is CustomTagsFieldData -> CustomTags(fieldData)
                is SystemTagsFieldData -> SystemTags(fieldData)
                is ListFieldData -> TimeZoneField(fieldData)
            }
        }
    }
}
