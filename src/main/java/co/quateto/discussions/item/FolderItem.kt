/*
 * Builds the header row of a chat folder in a FastAdapter list, and the event hook that turns taps
 * on it into callbacks. The item carries the folder, whether it is open, and its counter task.
 * equals compares these and the decorations, so a change to any of them makes the adapter rebind
 * the row, while the id taken from the folder keeps the row in place. Binding sets the title and
 * arrow at once, then follows the counter task while the row is attached. One click listener
 * serves both the row and its actions button, and it routes each tap by view id.
 */
package co.quateto.discussions.item

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.discussions.R
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import com.belbero.model.folder.ChatFolder
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import fenrinia.folder.FolderCounterTask

/**
 * The header row of a chat folder: its title and unread counter. A tap opens or closes the
 * folder; the actions button opens the folder's actions.
 */
class FolderItem(
    val folder: ChatFolder,
    val opened: Boolean,
    val folderCounter: FolderCounterTask,
    override var decorations: Decorations,
) : DecoratedItem<FolderItem.FolderViewHolder>(), Decorated {
    override val layoutRes: Int = R.layout.item_folder
    override val type: Int = R.id.folder_item

    /** One id per folder, so opening or closing it changes the row in place. */
    override fun generateId(): Long = folder.id

    override fun createViewHolder(v: View): FolderViewHolder = FolderViewHolder(v)

    override fun applyDecorations(decorations: Decorations): Boolean = updateDecorations(decorations)

    /**
     * The counter task is compared by identity, so a new task object for the same folder counts as
     * a change and rebinds the row.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FolderItem) return false
        return folder == other.folder && opened == other.opened &&
            folderCounter === other.folderCounter && decorations == other.decorations
    }

    /**
     * Hashes only the folder, which stays consistent with equals because equal items always have
     * equal folders.
     */
    override fun hashCode(): Int = folder.hashCode()

    class FolderViewHolder(v: View) : CoroutineViewHolder<FolderItem>(v) {
        val titleView: TextView = v.findViewById<TextView>(R.id.title)!!
        val counterView: TextView = v.findViewById<TextView>(R.id.counter)!!
        val arrowView: ImageView = v.findViewById<ImageView>(R.id.arrow)!!
        val actionsView: ImageView = v.findViewById<ImageView>(R.id.actions)!!

        override fun bind(item: FolderItem, payloads: List<Any>) {
            titleView.text = item.folder.title
            // 0° leaves the arrow as drawn for an open folder; -90° turns it a quarter turn
            // anticlockwise for a closed one.
            arrowView.rotation = if (item.opened) 0f else -90f
            // Hidden until the counter task reports, so a recycled row never shows another
            // folder's count.
            counterView.visibility = View.GONE
            bindView(counterView) {
                bind(item.folderCounter) { counter ->
                    counterView.text = counter.count.toString()
                    // A count of 0 hides the badge, and a count of 3 shows "3".
                    counterView.visibility = if (counter.count > 0) View.VISIBLE else View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * A tap on the row calls [onToggle], a tap on its actions button [onActions]; taps within
         * 300 ms of the last handled one are ignored.
         */
        fun create(
            onToggle: (FolderItem) -> Unit,
            onActions: (Context, FolderItem) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {
            // Both views get the same listener from attachEvent, which tells them apart by view
            // id.
            override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? =
                (viewHolder as? FolderViewHolder)?.let { listOf(it.itemView, it.actionsView) }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                // Each attachEvent call has its own lastClickTime, so the row and the actions
                // button keep separate 300 ms windows. For example, taps on one view at 1000 ms
                // and 1200 ms: 0+300 < 1000 passes, but 1300 is not below 1200, so the second tap
                // is ignored.
                var lastClickTime = 0L
                view.setOnClickListener {
                    val now = SystemClock.elapsedRealtime()
                    if (lastClickTime + 300L < now) {
                        lastClickTime = now
                        // If the holder has no adapter item at that moment, the tap is dropped.
                        val item = FastAdapter.getHolderAdapterItem<FolderItem>(viewHolder) ?: return@setOnClickListener
                        if (view.id == R.id.actions) onActions(view.context, item) else onToggle(item)
                    }
                }
            }
        }
    }
}
