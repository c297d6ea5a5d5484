/*
 * Describes a FastAdapter row that shows a prompt CharSequence in a LinkifyTextView with a chosen
 * text alignment, plus a custom event hook that forwards link taps as url strings. The id and hash
 * come from the prompt alone, and equals adds isContentSame, so textAlignment affects neither
 * identity nor equality. PromptLinkAdapter attaches a PromptLinkClickListener to each bound prompt
 * view, and that listener passes the url to the callback given to createLinkClickAdapter.
 */
package co.quateto.items.common

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.belbero.ui.views.text.LinkifyTextView
import co.quateto.items.common.res.ItemIds
import co.quateto.items.common.res.ItemLayouts
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeLong
import app.phone.hashCodeOf

class PromptItem(
    private val prompt: CharSequence,
    private val textAlignment: Int = View.TEXT_ALIGNMENT_CENTER,
    override var decorations: Decorations = Decorations(),
) : DecoratedItem<PromptItem.PromptViewHolder>(), Decorated {

    override val layoutRes: Int = ItemLayouts.promptItem

    override val type: Int = ItemIds.promptItem

    override fun createViewHolder(v: View): PromptViewHolder {
        return PromptViewHolder(v)
    }

    /**
     * Two prompts with the same text get the same id, whatever their alignment or decorations.
     */
    override fun generateId(): Long {
        return hashCodeLong(
            prompt,
        )
    }

    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other is PromptItem) {
            prompt == other.prompt &&
                    isContentSame(other)
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return hashCodeOf(
            prompt,
        )
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(decorations)
    }

    class PromptViewHolder(
        view: View,
    ) : FastAdapter.ViewHolder<PromptItem>(view) {

        /**
         * The holder's root view is cast directly, so the layout's root must be a LinkifyTextView,
         * or creating the holder throws.
         */
        val textView: LinkifyTextView = view as LinkifyTextView

        override fun bindView(item: PromptItem, payloads: List<Any>) {
            textView.text = item.prompt
            textView.textAlignment = item.textAlignment
        }

        /**
         * Nothing needs resetting, since bindView overwrites both text and alignment on every
         * bind.
         */
        override fun unbindView(item: PromptItem) {
        }
    }

    companion object {

        fun createLinkClickAdapter(
            onLinkClick: (String) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> {
            return PromptLinkAdapter(onLinkClick)
        }

        class PromptLinkAdapter(
            private val callback: (String) -> Unit,
        ) : CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                return when (viewHolder.javaClass) {
                    PromptViewHolder::class.java -> {
                        (viewHolder as PromptViewHolder).textView
                    }

                    else -> null
                }
            }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder,
            ) {
                // The cast only asserts the holder type; onBind already limits this hook to
                // PromptViewHolder instances.
                viewHolder as PromptViewHolder
                (view as LinkifyTextView).setOnLinkClickListener(
                    PromptLinkClickListener(callback)
                )
            }
        }

        class PromptLinkClickListener(
            private val callback: (String) -> Unit,
        ) : LinkifyTextView.OnLinkClickListener {
            override fun onLinkClick(
                view: TextView,
                url: String
            ): Boolean {
                // Every link url is forwarded unchanged, and the method returns true for all of
                // them.
                callback.invoke(url)
                return true
            }
        }
    }
}
