/*
 * Converts models to items through an interceptor and stores the items in an IItemList. Conversion
 * goes through o and p, which drop any model the interceptor maps to null. The mutators k, s and a
 * first hand the converted items to the identifier distributor when distributeIdentifiers is set,
 * and only then write them to itemList. k and s pass itemList an offset that the attached
 * FastAdapter computes from this adapter's order, or 0 when no FastAdapter is attached. The
 * ItemFilter is built around this adapter, and s and a consult it before replacing the contents.
 */
package app.adapters

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.AbstractAdapter
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapterExtension
import com.mikepenz.fastadapter.IAdapterNotifier
import com.mikepenz.fastadapter.IIdDistributor
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.IItemAdapter
import com.mikepenz.fastadapter.IItemList
import com.mikepenz.fastadapter.utils.DefaultItemList
import com.mikepenz.fastadapter.utils.DefaultItemListImpl

open class ModelAdapter<Model, Item : IItem<out RecyclerView.ViewHolder>>(
    private val itemList: IItemList<Item>,
    private var interceptor: (element: Model) -> Item?,
) : AbstractAdapter<Item>(),
    IItemAdapter<Model, Item> {
    /**
     * Only c() reads this flag: while it is false the adapter reports zero items, but itemList
     * keeps its contents.
     */
    private var enabled = true

    @Suppress("UNCHECKED_CAST")
    private var identifierDistributor: IIdDistributor<Item> = IIdDistributor.DEFAULT as IIdDistributor<Item>
    private var distributeIdentifiers = true

    private var mFilter: ItemFilter<Model, Item> =
        ItemFilter<Model, Item>(this)

    /**
     * Uses a DefaultItemListImpl as the backing list.
     */
    constructor(interceptor: (element: Model) -> Item?) : this(DefaultItemListImpl<Item>(), interceptor)

    override fun c(): Int {
        return if (enabled) this.itemList.size() else 0
    }

    override fun d(item: Item): Int {
        return l(item.identifier)
    }

    override fun e(fastAdapter: FastAdapter<Item>?) {
        val list: IItemList<Item> = this.itemList
        // Only a DefaultItemList receives the FastAdapter; other IItemList implementations are not
        // told about it.
        if (list is DefaultItemList<Item>) {
            list.h(fastAdapter)
        }

        super.e(fastAdapter)
    }

    override fun g(): List<Item> {
        return this.itemList.e()
    }

    override fun h(position: Int): Item {
        // Null entries are never returned: reading one throws instead.
        return this.itemList[position] ?: throw RuntimeException("A normal ModelAdapter does not allow null items.")
    }

    /**
     * Declared public so code outside the class hierarchy can read the attached FastAdapter.
     */
    public override fun i(): FastAdapter<Item>? {
        return super.i()
    }

    /**
     * Models go through p first, so with three models where the interceptor returns null for one,
     * k receives two items.
     */
    open fun setModels(items: List<Model>): ModelAdapter<Model, Item> {
        return k(p(items))
    }

    open fun k(items: List<Item>): ModelAdapter<Model, Item> {
        if (distributeIdentifiers) {
            m().a(items)
        }

        // With no attached FastAdapter the offset is 0; otherwise it is the value f0 gives for
        // this adapter's order.
        if (i() == null) {
            this.itemList.d(items, 0)
        } else {
            this.itemList.d(items, i()!!.f0(this.order))
        }

        return this
    }

    open fun l(identifier: Long): Int {
        return this.itemList.c(identifier)
    }

    open fun m(): IIdDistributor<Item> {
        return identifierDistributor
    }

    open fun n():ItemFilter<Model, Item> {
        return this.mFilter
    }

    open fun o(model: Model): Item? {
        return interceptor.invoke(model)
    }

    open fun p(models: List<Model>): List<Item> {
        return models.mapNotNull { model -> o(model) }
    }

    open fun q(items: List<Model>): ModelAdapter<Model, Item> {
        return r(items, true)
    }

    protected fun r(
        list: List<Model>,
        resetFilter: Boolean,
    ): ModelAdapter<Model, Item> {
        return s(p(list), resetFilter, null)
    }

    open fun s(
        items: List<Item>,
        resetFilter: Boolean,
        adapterNotifier: IAdapterNotifier?,
    ): ModelAdapter<Model, Item> {
        if (distributeIdentifiers) {
            m().a(items)
        }

        // The filter is touched only when the caller asks for a reset and n().b() is non-null.
        if (resetFilter && n().b() != null) {
            n().c()
        }

        // Every extension hook sees the new items and the resetFilter flag before itemList is
        // written.
        if (i() != null && i()!!.V() != null) {
            for (hook: IAdapterExtension<Item> in i()!!.V()!!) {
                hook.c(items, resetFilter)
            }
        }

        val set = if (i() != null) i()!!.f0(this.order) else 0

        this.itemList.b(items, set, adapterNotifier)

        return this
    }

    /**
     * Converts the models, clears any current filter constraint, and reapplies it only when
     * retainFilter is true.
     */
    override fun a(
        items: List<Model>,
        retainFilter: Boolean,
    ): ModelAdapter<Model, Item> {
        val transformed = p(items)

        // Setup identifiers
        if (distributeIdentifiers) {
            m().a(transformed)
        }

        var constraint: CharSequence? = null
        val clear = n().b() != null
        if (clear) {
            constraint = n().b()
            n().c()
        }

        // Example: with constraint "ab" and retainFilter true, n().c() runs, then n().a("ab"), and
        // itemList.a receives false; with retainFilter false, or with no constraint, it receives
        // true.
        val performFiltering = clear && constraint != null && retainFilter
        if (retainFilter && constraint != null) {
            n().a(constraint)
        }

        this.itemList.a(transformed, !performFiltering)
        return this
    }
}
