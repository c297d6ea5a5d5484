/*
 * Rewrites flags on message items at the head of the adapter in place, with one setItem per
 * changed position, so the item count and order never change.
 */
package messenger.operation

import app.chat.tasks.FlaggedTask
import app.chat.tasks.addFlag
import app.chat.tasks.hasAnyFlag
import app.chat.tasks.removeFlag
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.Operation

internal class DecorationStripOperation : Operation<ItemAdapter<DecoratedItem<*>>> {
    override suspend fun apply(target: ItemAdapter<DecoratedItem<*>>) {
        // Replaces flag bits 12 with 8 on message items up to the first one that already has 8.
        for (i in 0 until target.adapterItemCount) {
            val item = target.getAdapterItem(i)
            // Items that are not FlaggedTask neither stop the loop nor change.
            if (item is FlaggedTask) {
                if (item.flags.hasAnyFlag(8)) break
                if (item.flags.hasAnyFlag(12)) {
                    val flags = item.flags.removeFlag(12)
                        .addFlag(8)
                    // The index is reused, so neighbouring items keep their positions.
                    target.setItem(i, item.withFlags(flags) as DecoratedItem<*>)
                }
            }
        }
    }
}
