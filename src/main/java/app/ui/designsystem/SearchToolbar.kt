package app.ui.designsystem

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.R
import app.compose.utils.IconButton
import app.ui.compose.appbarInsetSides

/**
 * Default end icons of [SearchToolbar]: a search button while not searching,
 * and a button that clears the query (or leaves search mode when it is already empty) while searching.
 */
@Composable
fun DefaultSearchToolbarEndIcons(query: String?, onQuery: (String?) -> Unit) {
    // Keying on null-ness means typing only swaps state inside the same content; the crossfade
    // runs only when entering or leaving search mode.
    AnimatedContent(targetState = query, contentKey = { it == null }) { targetQuery ->
        if (targetQuery != null) {
            // Two-step exit: a non-empty query is first cleared to "", and a second tap on the
            // already empty query sends null to leave search mode.
            IconButton(
                R.drawable.ic_close,
                onClick = { onQuery(if (targetQuery.isEmpty()) null else "") },
                tint = MaterialTheme.colorScheme.primary,
            )
        } else {
            // An empty string, not null, is what switches the toolbar into search mode.
            IconButton(
                R.drawable.ic_search,
                onClick = { onQuery("") },
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * A search toolbar that activates search mode when the search button is clicked.
 * The text field expands to fill the toolbar while in search mode.
 * @param query The current search query, or null when not in search mode.
 * @param onQuery A callback invoked when the search query changes; null leaves search mode.
 * @param title The composable content to display when not in search mode.
 * @param subtitle Optional composable content displayed below the title.
 * @param placeholder The string resource shown in the empty search field.
 * @param startIcons The composable content to display at the start of the toolbar.
 * @param endIcons The composable content to display at the end of the toolbar.
 */
@Composable
fun SearchToolbar(
    query: String?,
    onQuery: (String?) -> Unit,
    title: @Composable () -> Unit,
    subtitle: (@Composable () -> Unit)? = null,
    @StringRes placeholder: Int = R.string.search_placeholder,
    startIcons: @Composable RowScope.(String?) -> Unit = { currentQuery ->
        AnimatedVisibility(visible = currentQuery != null) {
            IconButton(
                R.drawable.ic_arrow_back,
                onClick = { onQuery(null) },
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    },
    endIcons: @Composable RowScope.(String?) -> Unit = { currentQuery ->
        DefaultSearchToolbarEndIcons(currentQuery, onQuery)
    },
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets = WindowInsets.statusBars
        .union(WindowInsets.displayCutout)
        .only(appbarInsetSides),
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Background comes before the insets padding so it also fills the status bar area; height
    // follows the padding, so the total height is the insets plus 64dp.
    Row(
        modifier = modifier
            .background(backgroundColor)
            .windowInsetsPadding(windowInsets)
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minimum width keeps the title inset from the edge when no start icon is shown, as
        // with the hidden back button outside search mode.
        Row(modifier = Modifier.widthIn(min = 16.dp)) {
            startIcons(query)
        }
        // Keyed like the end icons, so the field is not rebuilt on each keystroke; the short
        // fade-out lets the outgoing content leave quickly.
        AnimatedContent(
            targetState = query,
            modifier = Modifier.weight(1f),
            transitionSpec = { fadeIn() togetherWith fadeOut(tween(100)) },
            label = "ToolbarWithSearch",
            contentKey = { it == null },
        ) { targetQuery ->
            if (targetQuery == null) {
                Column {
                    // The title shrinks when a subtitle is shown below it
                    val titleFontSize by animateFloatAsState(
                        if (subtitle == null) {
                            // Animated as a plain Float and turned back into sp when the text
                            // style is built.
                            MaterialTheme.typography.titleLarge.fontSize.value
                        } else {
                            MaterialTheme.typography.titleMedium.fontSize.value
                        }
                    )
                    ProvideTextStyle(
                        MaterialTheme.typography.titleLarge.copy(color = contentColor, fontSize = titleFontSize.sp)
                    ) {
                        title()
                    }
                    if (subtitle != null) {
                        ProvideTextStyle(
                            MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
                        ) {
                            subtitle()
                        }
                    }
                }
            } else {
                // targetQuery is used because the outgoing field still renders its own non-null
                // value while it fades out after query turns null.
                SearchingState(query = targetQuery, placeholder = placeholder, onQuery = onQuery)
            }
        }
        Row(modifier = Modifier.widthIn(min = 16.dp)) {
            endIcons(query)
        }
    }
}

@Composable
private fun RowScope.SearchingState(query: String, @StringRes placeholder: Int, onQuery: (String?) -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // Unit as key runs this once each time search mode is entered, focusing the field as it
    // appears.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Remembered per search session, with the caret placed after the initial query; selection and
    // composition live only here, since onQuery carries just the text.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(query, TextRange(query.length))) }
    // A query handed back that differs from the field (as ✕ clears it to "") replaces its text.
    if (query != textFieldValue.text) textFieldValue = TextFieldValue(query, TextRange(query.length))
    // Local state is updated before reporting, so the field shows the edit even before the caller
    // passes the new query back.
    BasicTextField(
        value = textFieldValue,
        onValueChange = {
            textFieldValue = it
            onQuery(it.text)
        },
        modifier = Modifier.weight(1f).focusRequester(focusRequester),
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Box {
                innerTextField()
                // The placeholder is drawn over the empty field rather than in its place, so the
                // field and caret stay in the layout.
                if (textFieldValue.text.isEmpty()) {
                    Text(
                        text = stringResource(placeholder),
                        modifier = Modifier.padding(start = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        },
    )
}
