/*
 * Builds tag rows for a FastAdapter list, each showing the tag name, a pluralised relation count
 * and a colour swatch, plus either an action button or a selection checkbox. createItems turns
 * tags into items and marks as selected those whose ids appear in selectedIds. createClickHook
 * returns an event hook that attaches listeners to each TagItem view holder. Row clicks,
 * action-button clicks and checkbox toggles from row clicks are debounced to 300 ms, and each
 * listener keeps its own last-click time. When onSelected is given, a row click toggles the
 * checkbox instead of calling onClick, and the checkbox change then reports to onSelected.
 */
package co.quateto.tags.item

import app.R
import app.listcontroller.CoroutineViewHolder
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import androidx.recyclerview.widget.RecyclerView
import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.view.isVisible
import app.listcontroller.DecoratedItem
import app.phone.hashCodeOf
import com.google.android.material.checkbox.MaterialCheckBox
import com.belbero.model.properties.EntityType
import com.belbero.model.tag.Tag
import kotlin.jvm.internal.Ref
import ui.view.backgroundTintColor

internal class TagItem(
    val itemTag: Tag,
    private val entityType: EntityType,
    private var hasActions: Boolean,
    override var isSelectable: Boolean,
    override var isSelected: Boolean,
) : DecoratedItem<TagItem.ViewHolder>() {
    override val type: Int = R.id.tag_item_type
    override val layoutRes: Int = R.layout.tag_item

    /**
     * Equal only when the tags are equal and isContentSame also holds. hashCode uses only the tag,
     * so equal items always share a hash.
     */
    override fun equals(other: Any?): Boolean = (other === this) || ((other is TagItem) && (other.itemTag == itemTag) && isContentSame(other))
    /**
     * The tag id becomes the adapter id, so items built for the same tag count as the same row.
     */
    override fun generateId(): Long = itemTag.id
    override fun hashCode(): Int = hashCodeOf(itemTag)
    override fun createViewHolder(v: View): ViewHolder = ViewHolder(v)

    class ViewHolder(view: View) : CoroutineViewHolder<TagItem>(view) {
        private val titleView: TextView = view.requireViewById(R.id.text)
        private val subtitleView: TextView = view.requireViewById(R.id.subtitle)
        private val colorView: View = view.requireViewById(R.id.color)
        val actionButton: TextView = view.requireViewById(R.id.action)
        val selectCheckbox: MaterialCheckBox = view.requireViewById(R.id.selected)

        // Payloads are ignored, so every bind sets all the views again.
        override fun bind(item: TagItem, payloads: List<Any>) {
            titleView.text = item.itemTag.name
            // relationsCount is passed twice: first to choose the plural form, then as the format
            // argument. For example, 3 picks the form for 3 and fills it with 3.
            subtitleView.text = itemView.context.resources.getQuantityString(
                item.entityType.plural,
                item.itemTag.relationsCount,
                item.itemTag.relationsCount,
            )

            colorView.backgroundTintColor(item.itemTag.color(colorView.context))
            // The action button and the checkbox never show together: the button appears only when
            // the item is not selectable and hasActions is true.
            actionButton.isVisible = !item.isSelectable && item.hasActions
            selectCheckbox.isVisible = item.isSelectable
            selectCheckbox.isChecked = item.isSelected
        }

        override fun unbindView(item: TagItem) {}
    }

    companion object {
        // Ignores clicks arriving within debounceMs of the last accepted one
        private class DebouncedClickListener(
            private val lastClick: Ref.LongRef,
            private val debounceMs: Long,
            private val updateAlways: Boolean,
            private val holder: ViewHolder,
            private val onClick: ((TagItem) -> Unit)?,
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                val time = SystemClock.elapsedRealtime()
                // A click is accepted only when more than debounceMs has passed since the last
                // accepted click. For example, with the last click at 1000 and a 300 ms debounce,
                // a click at 1300 is ignored and one at 1301 runs. With updateAlways set, ignored
                // clicks also restart the window.
                if (lastClick.element + debounceMs < time) {
                    lastClick.element = time
                    // The item is looked up when the click happens, so a recycled holder reports
                    // the item it currently shows. Nothing is invoked when no item is found.
                    val item = FastAdapter.getHolderAdapterItem<TagItem>(holder)
                    if (item != null) {
                        onClick?.invoke(item)
                    }
                }
                if (updateAlways) {
                    lastClick.element = time
                }
            }
        }

        /**
         * Uses the same debounce rule as the row click listener, but for the action button, and
         * its callback is never null.
         */
        private class DebouncedActionListener(
            private val lastClick: Ref.LongRef,
            private val debounceMs: Long,
            private val updateAlways: Boolean,
            private val holder: ViewHolder,
            private val onAction: (TagItem) -> Unit,
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                val time = SystemClock.elapsedRealtime()
                if (lastClick.element + debounceMs < time) {
                    lastClick.element = time
                    val item = FastAdapter.getHolderAdapterItem<TagItem>(holder)
                    if (item != null) {
                        onAction.invoke(item)
                    }
                }
                if (updateAlways) {
                    lastClick.element = time
                }
            }
        }

        // Toggles the checkbox when the whole row is clicked
        private class DebouncedCheckboxListener(
            private val lastClick: Ref.LongRef,
            private val debounceMs: Long,
            private val updateAlways: Boolean,
            private val holder: ViewHolder,
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                val time = SystemClock.elapsedRealtime()
                if (lastClick.element + debounceMs < time) {
                    lastClick.element = time
                    // Changing isChecked makes the checkbox's own change listener run, which is
                    // how a row click reaches onSelected.
                    holder.selectCheckbox.isChecked = !holder.selectCheckbox.isChecked
                }
                if (updateAlways) {
                    lastClick.element = time
                }
            }
        }

        private class LongClickListener(
            private val holder: ViewHolder,
            private val onAction: (TagItem) -> Unit,
        ) : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // Returns false when no item is found, so the long press is not consumed.
                val item = FastAdapter.getHolderAdapterItem<TagItem>(holder) ?: return false
                onAction.invoke(item)
                return true
            }
        }

        private class CheckedChangeListener(
            private val holder: ViewHolder,
            private val onSelected: (TagItem, Boolean) -> Unit,
        ) : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val item = FastAdapter.getHolderAdapterItem<TagItem>(holder) ?: return
                onSelected.invoke(item, isChecked)
            }
        }

        fun createItems(
            list: List<Tag>,
            entityType: EntityType,
            hasActions: Boolean = true,
            isSelectable: Boolean = false,
            selectedIds: List<Long> = listOf(),
        ): List<DecoratedItem<*>> = list.map {
            // selectedIds.contains scans the whole list once for each tag.
            TagItem(it, entityType, hasActions, isSelectable, selectedIds.contains(it.id))
        }

        fun createClickHook(
            onClick: ((TagItem) -> Unit)? = null,
            onAction: ((TagItem) -> Unit)? = null,
            onSelected: ((TagItem, Boolean) -> Unit)? = null,
        ): CustomEventHook<DecoratedItem<*>> = ItemClickHook(
            onAction = onAction,
            onSelected = onSelected,
            onClick = onClick
        )

        class ItemClickHook(
            private val onAction: ((TagItem) -> Unit)?,
            private val onSelected: ((TagItem, Boolean) -> Unit)?,
            private val onClick: ((TagItem) -> Unit)?,
        ) : CustomEventHook<DecoratedItem<*>>() {

            // Each listener gets a fresh LongRef, so the row, action and checkbox debounces run
            // independently.
            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                (viewHolder as ViewHolder).also {
                    // When onSelected is given, this row click listener is replaced further down,
                    // so onClick is then never called.
                    it.itemView.setOnClickListener(DebouncedClickListener(Ref.LongRef(), 300, false, viewHolder, onClick))
                    onAction?.let { onAction ->
                        it.itemView.setOnLongClickListener(LongClickListener(viewHolder, onAction))
                        it.actionButton.setOnClickListener(DebouncedActionListener(Ref.LongRef(), 300, false, viewHolder, onAction))
                    }
                    onSelected?.let { onSelected ->
                        it.selectCheckbox.setOnCheckedChangeListener(CheckedChangeListener(viewHolder, onSelected))
                        // Replaces the row click listener set above, so a row click toggles the
                        // checkbox instead.
                        it.itemView.setOnClickListener(DebouncedCheckboxListener(Ref.LongRef(), 300, false, viewHolder))
                    }
                }
            }

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // This matches the exact class, so a subclass of ViewHolder gets no events.
                // Returning itemView makes attachEvent run for that row.
                if (viewHolder.javaClass == ViewHolder::class.java) {
                    return (viewHolder as ViewHolder).itemView
                }

                return null
            }
        }
    }
}
