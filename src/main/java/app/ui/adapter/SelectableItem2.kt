package app.ui.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * abstract class for handling the behaviour of items of the [ItemAdapter]
 *
 * @param VH a [RecyclerView.ViewHolder] associated with this Item
 */
abstract class SelectableItem2<VH: RecyclerView.ViewHolder> : AdapterItem<VH> {
    private var adapter: ItemAdapter<VH>? = null
    private var itemId = -1L
    private var selected = false
    private var enabled = true
    private var selectable = true

    override fun bind(holder: VH, payloads: List<Any>) {
        // Only syncs the selected flag to the item view; subclasses overriding bind need to call
        // super to keep it.
        holder.itemView.isSelected = isSelected()
    }

    override fun getAdapter(): ItemAdapter<VH>? = adapter

    override fun isEnabled(): Boolean = enabled

    override fun isSelectable(): Boolean = selectable

    override fun isSelected(): Boolean = selected

    //were the items selectable (will handle selection) or not
    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }
    //set selection status of this item
    override fun setSelected(select: Boolean) {
        selected = select
    }
    override fun getItemId(): Long = itemId

    override fun setItemId(itemId: Long) {
        this.itemId = itemId
    }

    /**
     * Hash follows only the item id, matching equals, so items that keep the default id of -1 all
     * share one hash.
     */
    override fun hashCode(): Int {
        return getItemId().hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match: two different subclasses with the same id are never equal.
        if (other == null || javaClass != other.javaClass) return false

        val that = other as? SelectableItem2<*>
        return that != null && getItemId() == that.getItemId()
    }

    override fun onFailedToRecycleView(holder: VH): Boolean = false
    override fun onViewDetached(holder: VH) { }
    override fun onViewAttached(holder: VH) { }
    override fun onViewRecycled(holder: VH) { }
}
