/*
 * Draws an app bar that switches between a titled view and an inline search field, based only on
 * the caller's nullable query. The search button reports an empty string, and the caller turns
 * that into an open field. The back action reports null, which closes the field. The caller owns
 * the query and must pass each reported value back, or the bar will not change.
 */
package app.tasks.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.tasks.Icons
import app.ui.chips.showVectorIcon
import app.ui.compose.SimpleAppbar
import app.ui.compose.HintedTextField

@Composable
fun SearchableToolbar(
    text: String,
    hint: String,
    searchQuery: String?,
    onQueryChange: (String?) -> Unit,
    onClearButtonClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier.shadow(2.dp).zIndex(1f),
) {
    val searchFocusRequester = remember { FocusRequester() }
    // A null query means the search field is collapsed.
    val shownTitle = searchQuery?.let { "" } ?: text
    // The back icon appears when search is open or a clear callback exists. If both are null, no
    // icon is shown. For example, a query of "ab" shows back.
    val leadingIcon: Int? =
        (searchQuery ?: onClearButtonClick)?.let { Icons.back }
    // The handler is keyed on all three inputs, so it is rebuilt with the current query and does
    // not keep an old one.
    val clearHandler: () -> Unit = remember(searchQuery, onQueryChange, onClearButtonClick) {
        handler@{
            // Closing an open search comes first. onClearButtonClick runs only when search is
            // already collapsed.
            if (searchQuery != null) {
                onQueryChange(null)
                return@handler
            }
            onClearButtonClick?.invoke()
        }
    }
    SimpleAppbar(
        title = shownTitle,
        icon = leadingIcon,
        onNavigationClick = clearHandler,
        actions = {
            Box(
                modifier = Modifier.padding(start = 72.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (searchQuery == null) {
                    // An empty string, not null, opens the field with no text in it.
                    IconButton(onClick = { onQueryChange("") }) {
                        showVectorIcon(Icons.search, tint = LocalContentColor.current)
                    }
                } else {
                    HintedTextField(
                        text = searchQuery,
                        hint = hint,
                        onTextChange = onQueryChange,
                        modifier = Modifier.focusRequester(searchFocusRequester),
                    )
                    // The Unit key runs this once each time the field enters composition, so focus
                    // moves to it whenever search opens.
                    LaunchedEffect(key1 = Unit) {
                        searchFocusRequester.requestFocus()
                    }
                }
            }
        },
        modifier = modifier,
    )
}
