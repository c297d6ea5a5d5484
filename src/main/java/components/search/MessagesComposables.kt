/*
 * Holds a reusable lazy-list item lambda that only shows a loading row.
 */
package components.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ui.components.paging.LoadingItem

object MessagesComposables {

    val contentLambda: @Composable LazyItemScope.() -> Unit = {
        LoadingItem()
    }
}
