/*
 * Click hook for a FastAdapter list of DecoratedItem rows that toggles the clicked row's selection
 * through the adapter's SelectExtension, so several rows can be selected at once. The two
 * constructor lambdas pick which views in each view holder get the click listener; the defaults
 * pick none, so a handler built without them reacts to no clicks.
 */
package app.chat.model

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.select.SelectExtension

class MultiSelectHandler(
    private val pickViews: (viewHolder: RecyclerView.ViewHolder) -> List<View> = { emptyList() },
    private val pickView: (viewHolder: RecyclerView.ViewHolder) -> View? = { null }
) : ClickEventHook<DecoratedItem<*>>() {

    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
        return pickView(viewHolder)
    }

    override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View> {
        return pickViews(viewHolder)
    }

    override fun onClick(
        v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>,
        item: DecoratedItem<*>
    ) {
        val extension =
            fastAdapter.getExtension<SelectExtension<DecoratedItem<*>>>(SelectExtension::class.java)
        // Without an installed SelectExtension the click is ignored.
        extension?.apply {
            if (item.isSelected) {
                deselect(position)
            } else {
                select(position)
            }
        }
    }

}
