/*
 * Click hook that keeps a single selected row in a FastAdapter list: the lambda picks the view in
 * each view holder that gets the click listener, and a click moves the selection to that row.
 */
package app.chat.model

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.select.SelectExtension

class SingleSelectHandler(
    private val pickView: (viewHolder: RecyclerView.ViewHolder) -> View?
) : ClickEventHook<DecoratedItem<*>>() {

    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
        return pickView(viewHolder)
    }

    override fun onClick(
        v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>,
        item: DecoratedItem<*>
    ) {
        // Clicking the row that is already selected does nothing, so this hook never clears the
        // selection.
        if (!item.isSelected) {
            val selectExtension =
                fastAdapter.getExtension<SelectExtension<DecoratedItem<*>>>(SelectExtension::class.java)
            selectExtension?.let {os ->
                val selections = os.selections
                if (selections.isNotEmpty()) {
                    // Only the first entry of selections is deselected before the clicked position
                    // is selected.
                    os.deselect(selections.first())
                }
                os.select(position)
            }
        }
    }
}
