/*
 * Renders the trailing count of a tag mention row as a composable lambda that runs in an
 * AnimatedContentScope and takes a nullable Int. A non-null count gets an 8 dp gap and a single
 * ellipsized line. A null count gets a full-width spacer.
 */
package app.mention

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.R

object TagMentionItemSingletons {
  // Shows the count for a tag mention, or an empty spacer when there is none.
  val tagMentionItem: @Composable
  AnimatedContentScope.(Int?) -> Unit = {
    if (it != null) {
      Row {
        Spacer(modifier = Modifier.width(8.dp))
        // The count is passed twice, once to pick the plural form and once as the format argument,
        // so 1 and 5 can select different wordings. Zero is not null and still shows a label.
        Text(text = pluralStringResource(R.plurals.tag_mention_count, it, it), color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
      }
    }
    else {
      Spacer(modifier = Modifier.fillMaxWidth())
    }
  }
}
