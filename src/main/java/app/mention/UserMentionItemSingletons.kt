/*
 * Renders a user's status emoji beside a user mention as a composable lambda that runs in an
 * AnimatedContentScope and takes a nullable User. An emoji is shown after a 4 dp gap, and anything
 * else gets a full-width spacer.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbero.model.user.User

object UserMentionItemSingletons {
  // Shows the status emoji of the mentioned user, or an empty spacer when there is none.
  val userMentionItem: @Composable
  AnimatedContentScope.(User?) -> Unit = {
    val statusEmoji = it?.status?.emoji
    if (!statusEmoji.isNullOrEmpty()) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(modifier = Modifier.width(4.dp))
        // No color is given, so the emoji uses the current content color.
        Text(text = statusEmoji, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
      }
    }
    else {
      Spacer(modifier = Modifier.fillMaxWidth())
    }
  }
}
