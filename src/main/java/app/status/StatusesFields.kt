/*
 * Builds the two inputs of a status editor: a text field with an emoji slot, limited to 50
 * characters, and a read-only dropdown for choosing how long the status lasts. StatusInputField
 * keeps its own text and emoji state, copies new values in from its parameters and writes edits
 * out to the view model's title and emoji. TimeStatusDropdown holds only its open or closed state.
 * It reports each choice through its callback, so the caller must pass the chosen duration back in
 * for the label to change. TimeDropdownArrow reads that same open state to turn its arrow.
 */
package app.status

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.utils.IconButton
import app.phone.formatFull
import com.belbero.model.user.status.UserStatusDuration
import org.joda.time.DateTime

@Composable
internal fun StatusInputField(
    statusText: String,
    title: String?,
    modifier: Modifier = Modifier,
    onEmojiChange: () -> Unit,
    viewModel: StatusesViewModel
) {
    // Local state lets the field keep the cursor and selection, which a plain String parameter
    // cannot hold; it is created once and then kept in step by the effect below.
    val textFieldValue = remember { mutableStateOf(TextFieldValue(statusText)) }
    // The title parameter fills the emoji slot; null becomes an empty string, which shows the
    // placeholder icon.
    val emoji = remember { mutableStateOf(title.orEmpty()) }
    val density = LocalDensity.current

    // Runs again whenever either parameter changes. Values are copied in only when they differ, so
    // the user's own typing, already in local state, does not reset the cursor. For an outside
    // change to "Busy", the cursor moves to the end, at index 4.
    LaunchedEffect(statusText, title) {
        if (statusText != textFieldValue.value.text) {
            textFieldValue.value = textFieldValue.value.copy(
                text = statusText,
                selection = TextRange(statusText.length)
            )
        }
        if (title != emoji.value) {
            emoji.value = title.orEmpty()
        }
    }

    fun onTextChanged(newValue: TextFieldValue) {
        // An edit that would go over 50 characters is dropped whole rather than cut short. A paste
        // that takes 48 characters to 53 leaves both the text and the selection as they were.
        if (newValue.text.length <= 50) {
            textFieldValue.value = newValue

            // Only the text reaches the view model here; the emoji slot is never written by
            // typing.
            viewModel.title.value = textFieldValue.value.text
        }
    }

    TextField(
        value = textFieldValue.value,
        onValueChange = { onTextChanged(it) },
        modifier = modifier.fillMaxWidth(),
        label = StatusesFieldsSingletons.titleContent,
        leadingIcon = {
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable { onEmojiChange() }
            ) {
                // An empty emoji shows the placeholder icon, so clearing the emoji brings the icon
                // back.
                if (emoji.value.isNotEmpty()) {
                    Text(
                        text = emoji.value,
                        fontSize = with(density) { 22.sp.toDp().toSp() },
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    Icon(
                        painter = painterResource(ViewIdRes.emojiIcon),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.Center),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

        },
        trailingIcon = {
            AnimatedVisibility(
                visible = textFieldValue.value.text.isNotEmpty() || emoji.value.isNotEmpty(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Clears both the local copies and the view model fields. Without the local reset,
                // the field would keep its old text, since the effect only reacts to changed
                // parameters. The button shows while either the text or the emoji is non-empty.
                IconButton(
                    icon = ViewIdRes.clearIcon,
                    onClick = {
                        textFieldValue.value = TextFieldValue("")
                        emoji.value = ""
                        viewModel.title.value = ""
                        viewModel.emoji.value = ""
                    },
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        },
        supportingText = {
            Box(
                modifier = Modifier.height(20.dp)
            ) {

                // The Box around this has a fixed height of 20 dp, so the field keeps the same
                // height as the counter fades in and out.
                AnimatedVisibility(
                    visible = textFieldValue.value.text.isNotEmpty(),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Counts characters of the current text, for example "12 / 50", and uses the
                    // same limit as the check in onTextChanged.
                    Text(
                        text = "${textFieldValue.value.text.length} / 50",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End
                    )
                }
            }

        },
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = MaterialTheme.colorScheme.primary,
            unfocusedIndicatorColor = MaterialTheme.colorScheme.outline
        )
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeStatusDropdown(
    modifier: Modifier = Modifier,
    time: DateTime? = null,
    selectedDuration: UserStatusDuration,
    onSelectDuration: (UserStatusDuration) -> Unit
) {
    // Lives only in this composable; the selected duration itself is owned by the caller.
    val expanded = remember { mutableStateOf(false) }
    // Menu order follows the declaration order of the enum entries.
    val durations = UserStatusDuration.entries.toTypedArray()

    // Tapping the anchor flips the open state; a tap outside closes it through onDismissRequest.
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = !expanded.value },
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize()
    ) {
        // A custom duration shows the formatted time only when a time is given. A CUSTOM selection
        // with a null time falls back to the entry's title string, like any other duration.
        val selectedDurationLabel =
            if (selectedDuration == UserStatusDuration.CUSTOM && time != null)
                time.formatFull()
            else
                stringResource(selectedDuration.titleRes)

        // Read-only with an empty change handler, so text in the field only changes through
        // selectedDuration and time.
        TextField(
            value = selectedDurationLabel,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
            readOnly = true,
            label = StatusesFieldsSingletons.hintContent,
            trailingIcon = {
                TimeDropdownArrow(expanded = expanded)
            },
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                unfocusedIndicatorColor = MaterialTheme.colorScheme.outline
            )
        )

        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.animateContentSize()
        ) {
            // Each choice is passed to the callback and then the menu closes. Picking CUSTOM does
            // not set a time here.
            durations.forEach { duration ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(duration.titleRes),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    },
                    onClick = {
                        onSelectDuration(duration)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

/**
 * Takes the state holder rather than a Boolean, so reading its value here makes only this icon
 * recompose when the menu opens or closes.
 */
@Composable
private fun TimeDropdownArrow(expanded: MutableState<Boolean>) {
    // Animates between 0 and 180 degrees, so the arrow points the other way while the menu is
    // open.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded.value) 180f else 0f,
        label = "arrow_rotation"
    )

    Icon(
        painter = painterResource(ViewIdRes.arrowIcon),
        contentDescription = null,
        modifier = Modifier
            .size(24.dp)
            .rotate(arrowRotation),
        tint = MaterialTheme.colorScheme.onSurface
    )
}
