/*
 * Holds stored composable lambdas that build sample direct-chat screens. One chain is lambda4 →
 * Surface → lambda3, a DirectChats list filled from sampleEntries() whose rows come from lambda2.
 * The other is lambda7 → Surface → lambda6, an EmptyChatsPlaceholder whose query slot is lambda5.
 */
package chats.direct.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.chats.direct.sampleEntries
import app.chats.direct.EmployeesEntry
import app.chats.direct.StringIds

internal object DirectChatsListSingletons {
  /**
   * Inserts queryText into the noResultsForQuery string, so the message names the search that
   * found nothing.
   */
  internal val lambda1 = @Composable { queryText: String ->
    Text(
      text = stringResource(StringIds.noResultsForQuery, queryText),
      style = MaterialTheme.typography.bodyMedium,
      textAlign = TextAlign.Center,
      modifier = Modifier.padding(top = 6.dp)
    )
  }

  /**
   * Passes a false flag and three empty callbacks, so the row reacts to no input, and each call
   * remembers its own list state.
   */
  internal val lambda2 = @Composable { entry: EmployeesEntry ->
    EmployeesRow(
      rememberLazyListState(),
      entry,
      false,
      { },
      { },
      { }
    )
  }

  internal val lambda3 = @Composable {
    DirectChats(
      lazyListState = rememberLazyListState(),
      entries = sampleEntries(),
      employees = lambda2,
      onChatClick = { }
    )
  }

  internal val lambda4: @Composable BoxScope.() -> Unit = {
    Surface(
      content = lambda3
    )
  }

  // Preview sample for the query placeholder
  internal val lambda5 = @Composable { placeQueryText: @Composable (String) -> Unit ->
    placeQueryText("easy composition")
  }

  internal val lambda6 = @Composable {
    EmptyChatsPlaceholder(
      queryText = lambda5,
      modifier = Modifier.padding(32.dp)
    )
  }

  internal val lambda7: @Composable BoxScope.() -> Unit = {
    Surface(
      content = lambda6
    )
  }
}
