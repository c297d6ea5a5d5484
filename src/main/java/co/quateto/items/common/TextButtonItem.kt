/*
 * Represents a one-line button row: the item holds a button id, text or a string resource and an
 * optional icon, which its view holder puts onto a TextView on each bind; taps reach the caller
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

class TextButtonItem(
	id: Any,
	private val text: CharSequence? = null,
	private val textRes: Int? = null,
	private val iconRes: Int? = null,
	override var decorations: Decorations = Decorations()
) : DecoratedItem<TextButtonItem.ViewHolder>(), Decorated {
	@JvmField
	val buttonId: Any = id
	override val type: Int = ItemIds.TEXT_BUTTON_TYPE
	override val layoutRes: Int = LayoutIds.TEXT_BUTTON

	/**
	 * Decorations count here, so a row whose decorations alone change is treated as changed.
	 */
	override fun equals(other: Any?) =
		other === this || (other is TextButtonItem && other.buttonId == buttonId && other.text == text && other.textRes == textRes && other.iconRes == iconRes && other.decorations == decorations)

	override fun createViewHolder(v: View) = ViewHolder(v)

	/**
	 * Decorations are left out, yet equal items still hash equally because equals checks every
	 * field hashed here.
	 */
	override fun hashCode() = hashCodeOf(buttonId, text, textRes, iconRes)

	override fun applyDecorations(decorations: Decorations) =
		updateDecorations(decorations)

	class ViewHolder(view: View) : FastAdapter.ViewHolder<TextButtonItem>(view) {
		private val titleView: TextView = view as TextView

		override fun bindView(item: TextButtonItem, payloads: List<Any>) {
			// With both set, textRes wins over text.
			titleView.text = item.textRes?.let { titleView.context.getString(it) } ?: item.text
			// Passing 0 for a null iconRes clears any icon left by the row this view showed
			// before.
			titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes ?: 0, 0, 0, 0)
		}

		override fun unbindView(item: TextButtonItem) {
		}
	}

	/**
	 * The stable id comes from the buttonId alone, so changing text or icon keeps the same id.
	 */
	protected override fun generateId() = hashCodeLong(buttonId)

	companion object {
		fun createOnClickBehavior(onClick: (TextButtonItem) -> Unit) =
			object : ClickEventHook<DecoratedItem<*>>() {
				// The exact class match means the hook attaches only to this item's holders, not
				// to subclasses or other rows in the adapter.
				override fun onBind(viewHolder: RecyclerView.ViewHolder) =
					if (viewHolder.javaClass == ViewHolder::class.java) (viewHolder as ViewHolder).itemView else null

				// The cast holds because onBind hands out views only for this item's holders.
				override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>, item: DecoratedItem<*>) =
					onClick.invoke(item as TextButtonItem)
			}
	}
}
