package select.users.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.compose.utils.ListBottomSpacer

internal object SelectableUsersListSingletons {

    /**
     * Held in an object so every list reuses this same lambda instance for the trailing spacer.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        ListBottomSpacer()
    }
}
