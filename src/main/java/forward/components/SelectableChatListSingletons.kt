/*
 * Holds one shared composable lambda that draws a LoadingItem, kept as a single instance instead
 * of one per use.
 */
package forward.components

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import ui.components.paging.LoadingItem

internal object SelectableChatListSingletons {
    val lambda_selectableChatListItem: @Composable LazyItemScope.() -> Unit = {
        LoadingItem()
    }
}
