/*
 * Shows one category's emojis as a grid of square cells and wires each cell to tap, long-press and
 * touch handling. Cells are built bare in onCreateViewHolder, filled through the EmojiLoader on
 * bind, and handed back to that loader when recycled. Taps pass through DebouncedClickListener
 * before reaching onClick.
 */
package app.emoji.picker

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.emoji.interaction.EmojiLongPressListener
import app.emoji.interaction.EmojiPopupInteractor
import app.emoji.interaction.EmojiTouchListener
import app.phone.dpToPxInt
import com.belbero.emoji.ui.EmojiContentView
import com.belbero.model.emoji.Emoji

class EmojiGridAdapter(
    private val emojis: List<Emoji>,
    private val size: Int,
    private val onClick: (Emoji) -> Unit,
    private val interactor: EmojiPopupInteractor,
    private val emojiLoader: EmojiLoader
) : RecyclerView.Adapter<EmojiGridAdapter.EmojiViewHolder>() {

    class EmojiViewHolder(view: EmojiContentView) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = emojis.size

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        val item = emojis[position]

        (holder.itemView as EmojiContentView).let {
            emojiLoader.bindEmoji(item, it)
            it.setOnClickListener { onClick.invoke(item) }
            // A new listener is made on every bind, so the debounce window starts over for each
            // newly bound emoji.
            it.setOnClickListener(DebouncedClickListener(onClick = onClick, emoji = item))
            it.setOnLongClickListener(EmojiLongPressListener(interactor, item))
            it.setOnTouchListener(EmojiTouchListener(interactor))
        }
    }

    class DebouncedClickListener(
        private var lastClick: Long = 0L,
        private val delay: Long = 300L,
        private val resetOnIgnored: Boolean = false,
        private val onClick: (Emoji) -> Unit,
        private val emoji: Emoji
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            val currentTime = SystemClock.elapsedRealtime()
            // Fires only when more than delay ms have passed: with lastClick 1000 and delay 300, a
            // tap at 1200 is ignored and one at 1301 goes through.
            if (lastClick + delay < currentTime) {
                lastClick = currentTime
                onClick.invoke(emoji)
            }
            // When set, every tap, ignored ones included, restarts the window, so steady tapping
            // keeps being ignored.
            if (resetOnIgnored) {
                lastClick = currentTime
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
        // The view will bind here in onBindViewHolder()
        val itemView = EmojiContentView(parent.context)
        // size is used for both sides, so every cell is square; the pager passes its size divided
        // by the column count.
        itemView.layoutParams = ViewGroup.MarginLayoutParams(size, size)
        val padding = 4.dpToPxInt(itemView.resources)
        itemView.setPadding(padding, padding, padding, padding)
        itemView.setBackgroundResource(EmojiBackgroundRes.emojiBackground)
        return EmojiViewHolder(itemView)
    }

    override fun onViewRecycled(holder: EmojiViewHolder) {
        val view = (holder.itemView as? EmojiContentView) ?: return
        // Clears the old emoji and lets the loader drop any queued or running load for this view
        // before it is bound to another item.
        view.hideContent()
        emojiLoader.unbindView(view)
    }
}
