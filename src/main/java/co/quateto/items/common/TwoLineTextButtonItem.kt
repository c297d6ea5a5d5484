package co.quateto.items.common

import com.mikepenz.fastadapter.FastAdapter as ClickGuard
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import hashing.hashCodeLong
import hashing.hashCodeOf
import itemres.ItemIds
import itemres.LayoutIds
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import listcontroller.updateDecorations
import listeners.ClickListener

class TwoLineTextButtonItem(
	id: Any,
	private val titleRes: Int,
	private val subtitle: CharSequence? = null,
	override var decorations: Decorations = Decorations()
) : DecoratedItem<TwoLineTextButtonItem.ViewHolder>(), Decorated {
	@JvmField
	val identifier: Any = id
	override val layoutRes: Int = LayoutIds.TWO_LINE_TEXT_BUTTON
	override val type: Int = ItemIds.TWO_LINE_TEXT_BUTTON_TYPE

	override fun equals(other: Any?) =
		other === this || (other is TwoLineTextButtonItem && other.identifier == identifier && other.titleRes == titleRes && other.subtitle == subtitle && other.decorations == decorations)

	override fun createViewHolder(v: View) = ViewHolder(v)

	/**
	 * Decorations are left out of the hash but kept in equals, so items that differ only in
	 * decorations still hash alike.
	 */
	override fun hashCode() = hashCodeOf(identifier, titleRes, subtitle)

	override fun applyDecorations(decorations: Decorations) =
		updateDecorations(decorations)

	class ViewHolder(view: View) : ClickGuard.ViewHolder<TwoLineTextButtonItem>(view) {
		// The layout must contain views with both ids; otherwise binding fails on a null view.
		private val titleView = view.findViewById<TextView>(ItemIds.TITLE)
		private val subtitleView = view.findViewById<TextView>(ItemIds.SUBTITLE)

		override fun bindView(item: TwoLineTextButtonItem, payloads: List<Any>) {
			titleView.setText(item.titleRes)
			// A null subtitle clears the text left from an earlier bind.
			subtitleView.text = item.subtitle
		}

		override fun unbindView(item: TwoLineTextButtonItem) {
		}
	}

	/**
	 * The stable id comes from the identifier alone, so changing title or subtitle keeps the same
	 * id.
	 */
	protected override fun generateId() = hashCodeLong(identifier)

	companion object {
		fun createOnClickBehavior(onClick: (TwoLineTextButtonItem) -> Unit) =
			object : ClickListener<DecoratedItem<*>>() {
				override fun getItemView(viewHolder: RecyclerView.ViewHolder) =
					if (viewHolder.javaClass == ViewHolder::class.java) (viewHolder as ViewHolder).itemView else null

				override fun onClick(v: View, position: Int, fastAdapter: ClickGuard<DecoratedItem<*>>, item: DecoratedItem<*>) =
					onClick.invoke(item as TwoLineTextButtonItem)
			}
	}
}
