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

class TextButtonItem(
	id: Any,
	private val text: CharSequence? = null,
	private val textRes: Int? = null,
	private val iconRes: Int? = null,
	override var decorations: Decorations = Decorations()
) : DecoratedItem<TextButtonItem.ViewHolder>(), Decorated {
	@JvmField
	val identifier: Any = id
	override val type: Int = ItemIds.TEXT_BUTTON_TYPE
	override val layoutRes: Int = LayoutIds.TEXT_BUTTON

	override fun equals(other: Any?) =
		other === this || (other is TextButtonItem && other.identifier == identifier && other.text == text && other.textRes == textRes && other.iconRes == iconRes && other.decorations == decorations)

	override fun createViewHolder(v: View) = ViewHolder(v)

	/**
	 * Decorations are left out of the hash but kept in equals, so items that differ only in
	 * decorations still hash alike.
	 */
	override fun hashCode() = hashCodeOf(identifier, text, textRes, iconRes)

	override fun applyDecorations(decorations: Decorations) =
		updateDecorations(decorations)

	class ViewHolder(view: View) : ClickGuard.ViewHolder<TextButtonItem>(view) {
		// The layout root must itself be a TextView; any other root makes this cast throw when the
		// holder is created.
		private val titleView: TextView = view as TextView

		override fun bindView(item: TextButtonItem, payloads: List<Any>) {
			// A string resource wins over plain text when both are set; with neither, the label is
			// cleared.
			titleView.text = item.textRes?.let { titleView.context.getString(it) } ?: item.text
			// A null icon becomes 0, which clears any start drawable left over from an earlier
			// bind.
			titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes ?: 0, 0, 0, 0)
		}

		override fun unbindView(item: TextButtonItem) {
		}
	}

	/**
	 * The stable id comes from the identifier alone, so changing text or icon keeps the same id.
	 */
	protected override fun generateId() = hashCodeLong(identifier)

	companion object {
		fun createOnClickBehavior(onClick: (TextButtonItem) -> Unit) =
			object : ClickListener<DecoratedItem<*>>() {
				override fun getItemView(viewHolder: RecyclerView.ViewHolder) =
					if (viewHolder.javaClass == ViewHolder::class.java) (viewHolder as ViewHolder).itemView else null

				override fun onClick(v: View, position: Int, fastAdapter: ClickGuard<DecoratedItem<*>>, item: DecoratedItem<*>) =
					onClick.invoke(item as TextButtonItem)
			}
	}
}
