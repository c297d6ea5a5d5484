package app.mention

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The status emoji after a name in the mention list; nothing when there is none. */
@Composable
fun MentionEmoji(emoji: String? = null) {
    if (emoji.isNullOrEmpty()) return
    Text(text = emoji, modifier = Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodyLarge, maxLines = 1)
}
