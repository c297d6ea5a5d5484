/*
 * Draws an app bar that switches between a title mode and a search mode, driven only by whether
 * the caller's query is null. The search action sends an empty string through onQueryChange to
 * enter search mode, the close action sends null to leave it, and text edits flow back through the
 * same callback. The caller therefore owns the query and must pass each new value back in for the
 * bar to change. On entering search mode the text field takes focus automatically.
 */
package users.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.with
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex
import app.compose.modifiers.toolbarDecoration
import app.compose.utils.IconButton
import app.di6.ColorTokens
import app.ui.compose.SimpleAppbar
import app.ui.compose.HintedTextField

@Composable
fun SearchableToolbar(
    title: String,
    subtitle: String,
    hint: String,
    query: String?,
    onQueryChange: (String?) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester survives recompositions; the text field attaches it and the
    // effect below uses it.
    val focusRequester = remember { FocusRequester() }

    SimpleAppbar(
        content = {
            AnimatedContent(
                targetState = query,
                transitionSpec = {
                    fadeIn() with fadeOut()
                },
                // Only animate when switching between title and search mode
                contentKey = {
                    it != null
                }
            ) { currentQuery ->
                if (currentQuery == null) {
                    // Title mode, shown only while the query is null.
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = title,
                            color = MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    // An empty string still counts as search mode, so the field stays on screen
                    // after the user clears all text.
                    HintedTextField(
                        text = currentQuery,
                        hint = hint,
                        onTextChange = onQueryChange,
                        modifier = Modifier
                            .focusRequester(focusRequester),
                    )
                    // Keyed on Unit, this runs once each time the search branch enters
                    // composition, so focus is requested when search opens rather than on every
                    // keystroke; effects run after composition, by which point the requester is
                    // attached to the field.
                    LaunchedEffect(Unit) {
                        focusRequester.requestFocus()
                    }
                }
            }
        },
        onNavigationClick = onBack,
        actions = {
            if (query == null) {
                // The actions test query rather than the animated currentQuery, so the icon swaps
                // at once while the content crossfades.
                IconButton(
                    icon = ColorTokens.search,
                    onClick = { onQueryChange("") },
                )
            } else {
                IconButton(
                    icon = ColorTokens.close,
                    onClick = { onQueryChange(null) },
                )
            }
        },
        modifier = modifier.zIndex(1f).toolbarDecoration(),
    )
}
