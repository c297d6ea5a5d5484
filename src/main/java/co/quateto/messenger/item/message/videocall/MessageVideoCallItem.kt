/*
 * Renders a video-call message as a list row and decides how much of that row to redraw when it
 * changes. Two items are equal when their message task and flags match, and `getChangePayload`
 * encodes which of the two differs as payload bits. `bindPayloads` uses those bits to redraw the
 * body, the time and status, or both. Binding also starts watching the task's video room, which
 * recolors the status icon, sets the label and shows or hides the join button. A click hook from
 * `createDelegate` stores the caller's callback in the holder, and the Compose join button calls
 * it.
 */
package co.quateto.messenger.item.message.videocall

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.recyclerview.widget.RecyclerView
import app.message.buttons.MessageButton
import co.quateto.messenger.view.MessageStatusView
import com.belbero.model.call.VideoRoom
import buttons.MessageButton as MessageActionButton
import coroutines.launchTaggedIn
import com.mikepenz.fastadapter.listeners.EventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.chat.interaction.R
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.message.task.VideoRoomTask
import app.phone.colorStateList
import app.phone.formatDate
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import app.chat.tasks.FlaggedTask
import app.chat.tasks.FlagsHolder
import app.chat.tasks.addFlag
import app.chat.tasks.addFlagIf
import app.chat.tasks.applyTopMarginDp
import app.chat.tasks.hasFlag
import ui.theme.AppTheme

/**
 * Wraps a message task plus the task that exposes the video room, along with display flags and
 * list decorations.
 */
class MessageVideoCallItem constructor(
    messageTask: MessageTask,
    val videoRoomTask: VideoRoomTask,
    override val flags: Int,
    override var decorations: Decorations,
) : DecoratedItem<MessageVideoCallItem.Holder>(), FlaggedTask, Decorated {
    override val task: MessageTask = messageTask

    private val viewType: Int = R.id.item_message_video_call

    override val layoutRes: Int = R.layout.item_message_video_call

    override val type: Int get() {
        return viewType
    }

    override fun createViewHolder(v: View) = Holder(v)
    /**
     * The id depends only on the fixed tag and the task uuid, so a copy made by `withFlags` keeps
     * the same row id.
     */
    override fun generateId(): Long =
        hashCodeLong("video_call", task.uuid)

    /**
     * Equality ignores `videoRoomTask` and `decorations`, so a change limited to those is not
     * reported as an item change.
     */
    override fun equals(other: Any?) = when {
        other === this -> true
        other is MessageVideoCallItem -> other.task == task && other.flags == flags
        else -> false
    }

    /**
     * The hash reads only the message, so items that differ only in flags share a hash.
     */
    override fun hashCode() = hashCodeOf(task.message)
    override fun applyDecorations(decorations: Decorations) = updateDecorations(decorations)
    /**
     * Copies everything except the flags, keeping the row id and decorations.
     */
    override fun withFlags(newFlags: Int) = MessageVideoCallItem(task, videoRoomTask, newFlags, decorations)

    // Payload bits: 2 when the task changed, 4 when the flags changed
    override fun getChangePayload(other: DecoratedItem<*>): FlagsHolder {
        // For example, a changed task with equal flags gives 2, both changed gives 6, and an item
        // of another type gives 0.
        return FlagsHolder(when {
            other !is MessageVideoCallItem -> 0
            else -> addFlagIf(addFlagIf(0, other.task != task, 2), other.flags != flags, 4)
        })
    }

    companion object {
        fun createDelegate(
            onButtonClick: () -> Unit
        ): EventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {
            // Returns a view only for this item's holder, so the hook attaches to these rows
            // alone.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? = (viewHolder as? Holder)?.itemView

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                if (viewHolder !is Holder) return
                // Sets the callback rather than a view listener, because the Compose button reads
                // `clickListener` at click time.
                viewHolder.clickListener = onButtonClick
            }
        }
    }

    class Holder(view: View) : CoroutineViewHolder<MessageVideoCallItem>(view) {
        /**
         * Stays null until the event hook attaches, and until then a click does nothing.
         */
        var clickListener: (() -> Unit)? = null
        private val statusIconView: ImageView = view.requireViewById(R.id.status_icon)
        private val labelView: TextView = view.requireViewById(R.id.label)
        private val statusView: MessageStatusView = view.requireViewById(R.id.status)
        private val timeView: TextView = view.requireViewById(R.id.time)
        private val bodyView: TextView = view.requireViewById(R.id.body)
        private val buttonView: ComposeView = view.requireViewById(R.id.button)

        init {
            // Releases the composition when the row is detached or leaves the recycled pool.
            buttonView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            buttonView.setContent {
                val button = MessageButton.ActionButton("", false, stringResource(R.string.join_group_call), -1L)
                AppTheme {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The lambda reads the field on each click, so a callback set after
                        // `setContent` still takes effect.
                        MessageActionButton(button) { clickListener?.invoke() }
                    }
                }
            }
        }

        override fun bindPayloads(item: MessageVideoCallItem, payloads: List<Any>) {
            // An empty payload rebinds both the body (2) and the meta part (4)
            val changes = if (payloads.isEmpty()) {
                // The value 6 is bits 2 and 4 together, so a full bind redraws both parts.
                6
            } else {
                var collected = 0
                // Merges the bits of every `FlagsHolder` payload and ignores payloads of other
                // types; payloads carrying 2 and then 4 give 6.
                for (payload in payloads) {
                    if (payload is FlagsHolder) {
                        collected = addFlag(collected, payload.flags)
                    }
                }
                collected
            }

            if (changes.hasFlag(2)) {
                // A changed task may carry a different room, so the room is watched again before
                // the body text is set.
                onItemAttached(item)
                bodyView.text = item.task.message.text
            }

            if (changes.hasFlag(4)) {
                val message = item.task.message
                // When bit 4096 is set, the full formatted date is shown; otherwise only the hour
                // and minute appear.
                timeView.text = if (item.flags.hasFlag(4096)) {
                    message.createdAt.formatDate(itemView.context)
                } else {
                    message.createdAt.toString("HH:mm")
                }
                statusView.updateStatus(item.flags)
                statusIconView.applyTopMarginDp(item.flags, 0f, 8f)
                // Starts watching the room when only the meta part changed; when bit 2 is also
                // set, the earlier branch has already done this.
                if (!changes.hasFlag(2)) onItemAttached(item)
            }
        }

        override fun onItemAttached(item: MessageVideoCallItem) {
            // Each room value emitted inside the holder's scope redraws the icon colors, the label
            // and the button visibility.
            item.videoRoomTask.videoRoom.launchTaggedIn("video_room", scope) { room: VideoRoom? ->
                val backgroundColor: Int
                val foregroundColor: Int
                val title: Int

                // A null room is drawn as idle, with idle colors and the no-ongoing-talk text.
                if (room == null) {
                    backgroundColor = R.color.video_room_idle_background
                    foregroundColor = R.color.video_room_idle_icon
                    title = R.string.talk_no_ongoing
                } else {
                    backgroundColor = R.color.video_room_active_background
                    foregroundColor = R.color.video_room_active_icon
                    title = R.string.talk_ongoing
                }

                statusIconView.run {
                    backgroundTintList = backgroundColor.colorStateList(context)
                    imageTintList = foregroundColor.colorStateList(context)
                }

                labelView.setText(title)

                // The join button is shown only for a running room and without flag 32768
                buttonView.visibility =
                    if (room == null || item.flags.hasFlag(32768)) View.GONE else View.VISIBLE
            }
        }
    }
}
