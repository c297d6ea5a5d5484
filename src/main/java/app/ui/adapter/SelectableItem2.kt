package app.ui.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * abstract class for handling the behaviour of items of the [ItemAdapter]
 *
 * @param VH a [RecyclerView.ViewHolder] associated with this Item
 */
abstract class SelectableItem2<VH: RecyclerView.ViewHolder> : AdapterItem<VH> {
    private var adapter: ItemAdapter<VH>? = null
    open var itemId = -1L
    override var tag: Any? = null
    override var isSelected = false
    override var isEnabled = true
    override var isSelectable = true

    override fun bindView(holder: VH, payloads: List<Any>) {
        // Only syncs the selected flag to the item view; subclasses overriding bind need to call
        // super to keep it.
        holder.itemView.isSelected = isSelected
    }

    override val factory: ItemAdapter<VH>? get() = adapter

    override fun equals(id: Int): Boolean = id.toLong() == identifier

    //were the items selectable (will handle selection) or not: isSelectable
    //set selection status of this item: isSelected
    override var identifier: Long
        get() = itemId
        set(value) {
        this.itemId = value
    }

    /**
     * Hash follows only the item id, matching equals, so items that keep the default id of -1 all
     * share one hash.
     */
    override fun hashCode(): Int {
        return itemId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match: two different subclasses with the same id are never equal.
        if (other == null || javaClass != other.javaClass) return false

        val that = other as? SelectableItem2<*>
        return that != null && itemId == that.itemId
    }

    override fun failedToRecycle(holder: VH): Boolean = false
    override fun detachFromWindow(holder: VH) { }
    override fun attachToWindow(holder: VH) { }
    override fun unbindView(holder: VH) { }
}
