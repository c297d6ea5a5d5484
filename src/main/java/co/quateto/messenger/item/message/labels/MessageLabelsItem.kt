package co.quateto.messenger.item.message.labels

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.chat.tasks.hasFlag
import app.emoji.interaction.EmojiPopupInteractor
import app.emoji.picker.EmojiLoader
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.message.task.MessageTask
import app.message.thread.ThreadData
import app.message.thread.isFullyLoaded
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import app.reaction.view.Clearable
import app.reaction.view.ReactionView
import app.reaction.view.UnreadCounterView
import app.reactions.Reaction
import com.mikepenz.fastadapter.listeners.EventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import kotlinx.coroutines.Job

class MessageLabelsItem(
    private val messageTask: MessageTask,
    override val flags: Int,
    override var decorations: Decorations,
    val emojiLoader: EmojiLoader,
) : DecoratedItem<MessageLabelsItem.Holder>(), FlaggedTask, Decorated {

    companion object {

        fun create(
            onThreadClick: (ThreadData) -> Unit,
            onReactionClick: (Reaction, messageId: Long) -> Unit,
            emojiInteractor: EmojiPopupInteractor,
        ): EventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {

            // Callbacks are pushed into the holder at bind time. View holders of other types are
            // left untouched.
            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val holder = viewHolder as? Holder ?: return
                holder.onThreadClick = onThreadClick
                holder.onReactionClick = onReactionClick
                holder.emojiInteractor = emojiInteractor
            }

            override fun onBind(viewHolder: RecyclerView.ViewHolder) =
                (viewHolder as? Holder)?.itemView

        }

    }

    override val task
        get() = messageTask

    private val threadsSource = task.threadTask
    private val reactionsSource = task.reactionsTask

    override val type = R.id.item_labels
    override val layoutRes: Int
        get() = R.layout.chat_messages_labels_list_item

    /**
     * The id depends only on the task uuid, so it stays stable across flag changes.
     */
    override fun generateId(): Long = hashCodeLong("labels", task.uuid)

    override fun equals(other: Any?): Boolean =
        other === this || other is MessageLabelsItem
                && other.threadsSource.value == threadsSource.value
                && other.reactionsSource.value == reactionsSource.value
                && other.flags == flags

    override fun hashCode(): Int = hashCodeOf(flags, threadsSource, reactionsSource)

    override fun createViewHolder(view: View) = Holder(view)

    override fun withFlags(newFlags: Int) =
        MessageLabelsItem(task, newFlags, decorations, emojiLoader)

    class Holder(itemView: View) : CoroutineViewHolder<MessageLabelsItem>(itemView) {
        private val layout = itemView as ConstraintLayout
        private val flow = itemView.requireViewById<Flow>(R.id.labels_flow)

        var onThreadClick: (ThreadData) -> Unit = {}
        var onReactionClick: (Reaction, messageId: Long) -> Unit = { _, _ -> }

        var emojiInteractor: EmojiPopupInteractor? = null

        private fun addReactionView(
            reaction: Reaction,
            emojiLoader: EmojiLoader,
            messageId: Long,
            index: Int,
        ) {
            // A new view has to go into both the layout and the Flow. The layout index is what
            // later binds look up, and the Flow is what positions it.
            val view: ReactionView = layout.getChildAt(index) as? ReactionView
                ?: ReactionView(itemView.context).also {
                    layout.addView(it, index)
                    flow.addView(it)
                }

            view.setReaction(reaction.hasUserReaction, reaction.count)
            emojiLoader.bindEmoji(reaction.emoji, view.emojiView)

            val emoji = reaction.emoji
            val interactor = emojiInteractor

            // Ignores repeated clicks within 300 ms
            var lastClickTime = 0L
            view.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (lastClickTime + 300L < now) {
                    lastClickTime = now
                    onReactionClick(reaction, messageId)
                }
            }

            view.setOnLongClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                interactor?.show(emoji)
                true
            }

            // Returning false lets click and long-click detection still see the event. Hiding on
            // UP or CANCEL closes the popup that the long press opened.
            view.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        interactor?.hide()
                    }
                }
                false
            }

        }

        private fun addThreadView(threadData: ThreadData, index: Int) {
            val view = layout.getChildAt(index) as? UnreadCounterView
                ?: UnreadCounterView(itemView.context).also {
                    layout.addView(it, index)
                    flow.addView(it)
                }

            view.bind(
                threadData.messagesCount,
                threadData.isUnread,
            ) { onThreadClick(threadData) }

            // The counter stays bound but hidden until the thread data is fully loaded.
            view.isVisible = threadData.isFullyLoaded()
        }

        override fun bindFlows(item: MessageLabelsItem) {
            // When this flag is set, the running thread collector is cancelled first, so a late
            // emission cannot overwrite the empty thread data shown in its place.
            if (item.flags.hasFlag(32768)) {
                jobs["thread data"]?.cancel()
                addThreadView(ThreadData.Empty(item.task.message.id), 1)
            } else item.threadsSource.collectSafely("thread data") {
                addThreadView(it, 1)
            }

            item.reactionsSource.collectSafely("reactions data") { (messageId, reactions) ->
                var reactionsIndex = 2
                reactions.forEach {
                    addReactionView(it, item.emojiLoader, messageId, reactionsIndex++)
                }

                // Children past the last reaction are cleared and unbound, not removed, so the
                // next bind with more reactions can reuse them at the same positions.
                while (reactionsIndex < layout.childCount) {
                    val view = layout.getChildAt(reactionsIndex++)
                    (view as? Clearable)?.clear()
                    (view as? ReactionView)?.let { item.emojiLoader.unbindView(it.emojiView) }
                }
            }
        }

        // Payloads are ignored, and every bind restarts both collectors.
        override fun bindView(item: MessageLabelsItem, payloads: List<Any>) =
            bindFlows(item)

        override fun onUnbind(item: MessageLabelsItem) {
            super.onUnbind(item)

            // Every clearable child is cleared, and all emoji views are released in one call as a
            // set.
            item.emojiLoader.unbindViews(layout.children
                .onEach { (it as? Clearable)?.clear() }
                .filterIsInstance<ReactionView>()
                .map(ReactionView::emojiView)
                .toSet()
            )
        }

    }

}
