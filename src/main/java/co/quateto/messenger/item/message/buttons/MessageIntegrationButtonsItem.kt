/*
 * Renders a message's integration buttons as rows of clickable buttons in a Compose-backed list
 * item. The button grid comes from the task as observable state, so the rendered rows follow its
 * updates while the item is shown. Clicks go through a listener that the companion's event hook
 * stores on each holder. Until then the holder has none and clicks do nothing.
 */
package co.quateto.messenger.item.message.buttons

import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import app.chat.interaction.ItemTypes
import app.chat.interaction.LayoutIds
import app.chat.tasks.FlaggedTask
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.buttons.MessageButton as IntegrationButton
import app.message.task.MessageTask
import buttons.MessageButton
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.mikepenz.fastadapter.listeners.EventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import quateto.items.compose.ComposeViewHolder

class MessageIntegrationButtonsItem(
    override val task: MessageTask,
    override val flags: Int,
    override var decorations: Decorations
) : DecoratedItem<MessageIntegrationButtonsItem.Holder>(), FlaggedTask {

    /**
     * Taken from the task when the item is built; the Holder collects it during composition.
     */
    val buttons = task.buttonsTask

    override val layoutRes = LayoutIds.MESSAGE_ITEM
    override val type = ItemTypes.BUTTONS

    override fun createViewHolder(view: View) = Holder(view as ComposeView)

    /**
     * Copy with new flags, keeping the same task and decorations.
     */
    override fun withFlags(newFlags: Int) = MessageIntegrationButtonsItem(task, newFlags, decorations)

    override fun applyDecorations(decorations: Decorations): Boolean = updateDecorations(decorations)

    class Holder(itemView: ComposeView) : ComposeViewHolder<MessageIntegrationButtonsItem>(itemView) {

        // Stays null until the event hook sets it, and the safe call in onClick turns clicks into
        // no-ops before that.
        var buttonClickListener: ((IntegrationButton) -> Unit)? = null

        @Composable
        override fun renderContent(item: MessageIntegrationButtonsItem) {
            // collectAsState recomposes the column whenever the source emits a new grid.
            val buttons = item.buttons.collectAsState().value

            Column(
                modifier = Modifier.padding(
                    top = 4.dp,
                    end = 16.dp,
                    bottom = 4.dp
                ),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {

                // Each element is one row. An empty grid leaves an empty padded column, and an
                // empty row yields an empty Row.
                for (buttonRow in buttons) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        for (button in buttonRow) {
                            // onClick captures this loop's button, so each click reports the
                            // button it belongs to. The listener is read at click time.
                            MessageButton(
                                data = button,
                                onClick = {
                                    buttonClickListener?.invoke(button)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Builds a hook that binds only Holder views and gives each one the supplied click
         * callback. Other holder types return null from onBind and are skipped.
         */
        fun create(onButtonClick: (IntegrationButton) -> Unit): EventHook<DecoratedItem<*>>
            = object: CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return ((viewHolder as? Holder)?.itemView)
                }
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    if (viewHolder !is Holder) return
                    viewHolder.buttonClickListener = onButtonClick
                }
            }
    }
}
