/*
 * Represents a two-line button row: a title from a string resource and an optional subtitle, bound
 * into two TextViews found by id; the stable id follows the button id, and taps reach the caller
 * through the hook from createOnClickBehavior.
 */
package co.quateto.items.common

import com.mikepenz.fastadapter.FastAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import co.quateto.items.common.res.ItemIds
import co.quateto.items.common.res.LayoutIds
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import com.mikepenz.fastadapter.listeners.ClickEventHook

class TwoLineTextButtonItem(
	id: Any,
	private val titleRes: Int,
	private val subtitle: CharSequence? = null,
	override var decorations: Decorations = Decorations()
) : DecoratedItem<TwoLineTextButtonItem.ViewHolder>(), Decorated {
	@JvmField
	val buttonId: Any = id
	override val layoutRes: Int = LayoutIds.TWO_LINE_TEXT_BUTTON
	override val type: Int = ItemIds.TWO_LINE_TEXT_BUTTON_TYPE

	/**
	 * Decorations count here, so a change to decorations alone marks the row as changed.
	 */
	override fun equals(other: Any?) =
		other === this || (other is TwoLineTextButtonItem && other.buttonId == buttonId && other.titleRes == titleRes && other.subtitle == subtitle && other.decorations == decorations)

	override fun createViewHolder(v: View) = ViewHolder(v)

	/**
	 * Decorations are left out, which still keeps equal items hashing equally since equals
	 * compares every field hashed here.
	 */
	override fun hashCode() = hashCodeOf(buttonId, titleRes, subtitle)

	override fun applyDecorations(decorations: Decorations) =
		updateDecorations(decorations)

	class ViewHolder(view: View) : FastAdapter.ViewHolder<TwoLineTextButtonItem>(view) {
		// requireViewById throws if the layout lacks either id, so a wrong layout fails when the
		// holder is created rather than later.
		private val titleView = view.requireViewById<TextView>(ItemIds.TITLE)
		private val subtitleView = view.requireViewById<TextView>(ItemIds.SUBTITLE)

		override fun bindView(item: TwoLineTextButtonItem, payloads: List<Any>) {
			// titleRes must name a valid string resource; it is looked up through the view's
			// context on every bind.
			titleView.setText(item.titleRes)
			// A null subtitle clears text left from a previously bound row.
			subtitleView.text = item.subtitle
		}

		override fun unbindView(item: TwoLineTextButtonItem) {
		}
	}

	/**
	 * The stable id comes from the buttonId alone, so changing title or subtitle keeps the same
	 * id.
	 */
	protected override fun generateId() = hashCodeLong(buttonId)

	companion object {
		fun createOnClickBehavior(onClick: (TwoLineTextButtonItem) -> Unit) =
			object : ClickEventHook<DecoratedItem<*>>() {
				// The exact class match keeps the hook off other rows in the same adapter.
				override fun onBind(viewHolder: RecyclerView.ViewHolder) =
					if (viewHolder.javaClass == ViewHolder::class.java) (viewHolder as ViewHolder).itemView else null

				override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>, item: DecoratedItem<*>) =
					onClick.invoke(item as TwoLineTextButtonItem)
			}
	}
}
