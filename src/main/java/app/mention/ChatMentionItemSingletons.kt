/*
 * Renders the trailing label of a chat mention row as a composable lambda that runs in an
 * AnimatedContentScope and takes a nullable Chat. A non-null chat gets an 8 dp gap and then a
 * single ellipsized line. A null chat gets a spacer that fills the width instead.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbero.model.chat.Chat
import app.R

object ChatMentionItemSingletons {
  // Shows the kind of the mentioned chat, or an empty spacer when there is none.
  val chatMentionItem: @Composable
  AnimatedContentScope.(Chat?) -> Unit = {
    if (it != null) {
      Row {
        Spacer(modifier = Modifier.width(8.dp))
        // isPlainChat is checked before isChannel, so a chat with both flags shows the plain
        // label. A chat with neither flag gets empty text, but the 8 dp gap still shows.
        Text(text = if (it.isPlainChat) stringResource(R.string.chat_plain) else if (it.isChannel) stringResource(R.string.chat_channel) else "", color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
      }
    }
    else {
      Spacer(modifier = Modifier.fillMaxWidth())
    }
  }
}
