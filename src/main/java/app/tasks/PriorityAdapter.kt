/*
 * Adapts the Priority enum for a list, labelling each entry with the name it builds from a Context
 * and using its index as the item id.
 */
package app.tasks

import adapter.EnumAdapter
import android.content.Context
import com.belbero.model.task.Priority

class PriorityAdapter : EnumAdapter<Priority>(Priority.entries.toTypedArray()) {
    override fun format(item: Priority, context: Context, isShownInLine: Boolean): String {
        return item.name(context)
    }

    override fun getItemId(position: Int): Long {
        return items[position].index.toLong()
    }
}
