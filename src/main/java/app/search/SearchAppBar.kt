/*
 * Draws a top app bar whose title is an editable search field bound to query. Typing and the clear
 * action both go through onQueryChange, so the caller owns the query and must pass the new value
 * back for the field to change. The back icon calls onNavigation.
 */
package app.search

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.ui.chips.showVectorIcon
import app.ui.compose.SearchIcons
import app.ui.compose.HintedTextField

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchAppBar(
  query: String,
  onQueryChange: (String) -> Unit,
  onNavigation: () -> Unit,
  hint: String,
  modifier: Modifier = Modifier,
) {
  // Remembered so the same requester survives recomposition and stays attached to the text field.
  val focusRequester = remember { FocusRequester() }

  TopAppBar(
    title = {
      HintedTextField(
        text = query,
        hint = hint,
        onTextChange = onQueryChange,
        modifier = Modifier.focusRequester(focusRequester),
      )
    },
    navigationIcon = {
      IconButton(onClick = onNavigation) {
        showVectorIcon(iconRes = SearchIcons.back, tint = MaterialTheme.colorScheme.onSurface)
      }
    },
    actions = {
      if (query.isNotBlank()) {
        // Clearing sends an empty string, after which this button disappears because it is only
        // shown for a non-blank query.
        IconButton(onClick = { onQueryChange("") }) {
          showVectorIcon(iconRes = SearchIcons.clear, tint = MaterialTheme.colorScheme.onSurface)
        }
      }
    },
    modifier = modifier,
    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
  )
}
