/*
 * Shows FastAdapter items in a ComposeView, drawing each one through the subclass's renderContent
 * inside AppTheme; the composition is disposed when the view leaves the window or the pool
 * releases it.
 */
package quateto.items.compose

import com.mikepenz.fastadapter.FastAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.listcontroller.DecoratedItem
import ui.theme.AppTheme

abstract class ComposeViewHolder<Item : DecoratedItem<*>>(
    private val composeView: ComposeView
) : FastAdapter.ViewHolder<Item>(composeView) {

    init {
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
    }

    /**
     * Payloads are ignored, so each bind replaces the whole content.
     */
    override fun bindView(item: Item, payloads: List<Any>) {
        composeView.setContent {
            AppTheme {
                // Keyed by the item so its composition state follows the item.
                key(item.itemId) {
                    renderContent(item = item)
                }
            }
        }
    }

    /**
     * Nothing is released here; the strategy set in init handles disposal.
     */
    override fun unbindView(item: Item) {}

    @Composable
    abstract fun renderContent(item: Item)
}
