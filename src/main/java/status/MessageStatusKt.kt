package status

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chat.interaction.MessageStatusDrawables
import app.chat.tasks.hasAnyFlag
import app.chat.tasks.hasFlag
import app.ui.chips.showVectorIcon

/**
 * The delivery mark of a message row drawn in Compose, read from the row's flags as
 * MessageStatusView does: 2 (sending) before 8 (read) before 4 (sent); nothing without them.
 * It fills the 48 dp gutter left of the row's content, as the views' rows place their status.
 */
@Composable
fun MessageStatus(flags: Int, modifier: Modifier = Modifier) {
    if (!flags.hasAnyFlag(14)) return
    val icon = when {
        flags.hasFlag(2) -> MessageStatusDrawables.received
        flags.hasFlag(8) -> MessageStatusDrawables.blocked
        else -> MessageStatusDrawables.sent
    }
    showVectorIcon(icon, null, modifier.padding(horizontal = 16.dp).size(16.dp), Color.Unspecified)
}
