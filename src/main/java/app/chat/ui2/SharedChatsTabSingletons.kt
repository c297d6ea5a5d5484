/*
 * Holds two fixed composable lambdas. The first draws the error state on the theme background, and
 * the second draws the shared-chats empty state with its icon and two strings.
 */
package app.chat.ui2

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.R
import app.ui.designsystem.EmptyState
import app.ui.designsystem.renderErrorState

object SharedChatsTabSingletons {

    val previewTabContent: @Composable () -> Unit = {
        renderErrorState(backgroundColor = MaterialTheme.colorScheme.background)
    }

    val chatItemContent: @Composable () -> Unit = {
        EmptyState(
            R.drawable.ic_shared_chats_empty,
            R.string.shared_chats_empty_secondary,
            R.string.shared_chats_empty_message,
            MaterialTheme.colorScheme.background
        )
    }

}
