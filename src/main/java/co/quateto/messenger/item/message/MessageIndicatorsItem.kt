/*
 * Shows, under a message, a row of status labels built from bit flags, as a list item drawn in a
 * ComposeView. The item holds a task and an integer of flags. Its Holder reads those flags in
 * renderContent. When bit 16 is set it shows a single error row; otherwise it shows one icon plus
 * up to three labels for bits 256, 128 and 64, with animated dots between them. A retry callback
 * reaches the Holder through the hook made by createDelegate, which is attached when the holder is
 * bound, and it fires with the task uuid only while bit 16 is set.
 */
package co.quateto.messenger.item.message

import android.view.View
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import quateto.items.compose.ComposeViewHolder
import app.ui.chips.showVectorIcon
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.ui.modifiers.debouncedClickable
import app.chat.interaction.LayoutIds
import app.chat.interaction.MessageStatusDrawables
import app.chat.interaction.ScheduleStrings
import app.chat.interaction.ViewTypes
import app.chat.tasks.FlaggedTask
import app.chat.tasks.hasFlag

/**
 * Visual indicators that a message has been scheduled, sent, or failed to send
 */
class MessageIndicatorsItem(
    override val task: MessageTask,
    override val flags: Int,
    decorations: Decorations
): DecoratedItem<MessageIndicatorsItem.Holder>(), FlaggedTask {

    /**
     * Read on each access from the companion, which takes it from LayoutIds.messageIndicators.
     */
    override val layoutRes: Int
        get() = layoutResId

    /**
     * The id is built from a constant and the task uuid only, so copies made by withFlags keep the
     * same id however their flags differ.
     */
    override fun generateId(): Long =
        hashCodeLong("indicators", task.uuid)

    override val type: Int
        get() = viewType

    /**
     * The setter only stores the value and has no other effect.
     */
    override var decorations: Decorations = decorations
        set(value) {
            field = value
        }

    /**
     * The cast assumes the layout inflates to a ComposeView; any other view throws
     * ClassCastException here.
     */
    override fun createViewHolder(v: View) = Holder(v as ComposeView)

    /**
     * Returns a new item instead of changing this one, keeping the task and current decorations so
     * only the flags differ.
     */
    override fun withFlags(newFlags: Int): MessageIndicatorsItem {
        return MessageIndicatorsItem(
            task,
            newFlags,
            decorations
        )
    }

    override fun applyDecorations(d: Decorations) = updateDecorations(d)

    /**
     * Two items with the same uuid but different flags are unequal, so a flag change reads as a
     * content change while generateId stays the same.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MessageIndicatorsItem) return false
        return other.task.uuid == task.uuid &&
                other.flags == flags &&
                isContentSame(other)
    }

    /**
     * Uses the same uuid and flags that equals compares, so equal items always hash alike; leaving
     * out the isContentSame part only makes equality stricter, which hashing allows.
     */
    override fun hashCode() = hashCodeOf(task.uuid, flags)


    class Holder(v: ComposeView) : ComposeViewHolder<MessageIndicatorsItem>(v) {

        // Kept in Compose state and a no-op until RetryDelegate.attachEvent replaces it; it is
        // read only inside the click handler, not during composition.
        var onRetryClick: (String) -> Unit by mutableStateOf<(String) -> Unit>({ })

        @Composable
        fun DotDivider(
            visible: Boolean,
            modifier: Modifier = Modifier
        ) {
            // animateFloatAsState starts at its target on first composition, so a dot present from
            // the start is fully opaque and only a false-to-true change fades it in from 0.
            val progress by animateFloatAsState(targetValue = if (visible) 1f else 0f)

            // When visible turns false the Box leaves at once, so hiding a dot has no fade even
            // though progress animates toward 0.
            if (visible) {
                Box(
                    modifier.alpha(progress)
                        .size(2.5.dp)
                        .background(MaterialTheme.colorScheme.onSurfaceVariant, CircleShape)
                )
            }
        }

        @Composable
        fun TextIndicator(@StringRes text: Int, visible: Boolean) {
            // Each change of visible swaps between content holding the text and content holding
            // only the spacer; one side of each transition is None, so showing animates only the
            // incoming text and hiding only the outgoing text.
            AnimatedContent(targetState = visible, modifier = Modifier.height(IntrinsicSize.Min), transitionSpec = {
                // Slides in from / out to the left by half of the width
                if (targetState) {
                    slideInHorizontally(initialOffsetX = { -it / 2 }) + fadeIn() togetherWith ExitTransition.None
                } else {
                    EnterTransition.None togetherWith slideOutHorizontally(targetOffsetX = { -it / 2 }) + fadeOut()
                }
            }) {
                if (it) {
                    Text(
                        text = stringResource(text),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Maintain space if not visible even after animation
                Spacer(
                    modifier = Modifier.fillMaxHeight()
                )
            }
        }

        @Composable
        override fun renderContent(item: MessageIndicatorsItem) {
            // Keyed on item.flags, this just yields item.flags again, so the value follows each
            // newly bound item.
            val flags = remember(item.flags) { item.flags }
            // Bit 16 switches to the error layout alone; for example flags 16 or 256 shows only
            // the error row, because the branch with the scheduled label is not composed.
            val allFailed = flags.hasFlag(16)
            // The click handler sits on the outer container, so taps in either layout reach it,
            // but retry fires only while allFailed holds; indication = null gives no visual
            // feedback on tap. The 32dp start padding applies to both layouts.
            AnimatedContent(
                targetState = allFailed,
                modifier = Modifier.debouncedClickable(indication = null) { if (allFailed) onRetryClick(item.task.uuid) }
                    .padding(start = 32.dp, top = 8.dp)
            ) {
                if (it) {
                    Row {
                        showVectorIcon(MessageStatusDrawables.error, null, Modifier.size(16.dp), Color.Unspecified)
                        Spacer(modifier = Modifier.size(12.dp))
                        Text(
                            text = stringResource(ScheduleStrings.allFailed),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The icon comes from the first set bit in the order 256, 128, 64, mapped
                        // to the scheduled, pinned and failed drawables; for example flags 192
                        // (128 and 64) shows the pinned drawable, and no set bit shows none.
                        AnimatedContent(
                            targetState = when {
                                // Only one icon is shown, chosen in this order of priority:
                                // urgent (lightning), then pinned, then important. The labels
                                // below, by contrast, show every bit that is set.
                                flags.hasFlag(256) -> MessageStatusDrawables.scheduled
                                flags.hasFlag(128) -> MessageStatusDrawables.pinned
                                flags.hasFlag(64) -> MessageStatusDrawables.failed
                                else -> null
                            }
                        ) { icon ->
                            if (icon != null) {
                                showVectorIcon(icon, null, Modifier.size(16.dp), Color.Unspecified)
                            }
                        }
                        // Composed even when there is no icon, so the labels keep the same 12dp
                        // offset.
                        Spacer(modifier = Modifier.size(12.dp))

                        // The labels read the same bits as the icon: 256 shows the scheduled
                        // label, 128 the sent label and 64 the failed label.
                        val anyScheduled = flags.hasFlag(256)
                        val anyFailed = flags.hasFlag(64)
                        val anySent = flags.hasFlag(128)

                        TextIndicator(
                            text = ScheduleStrings.scheduled,
                            visible = anyScheduled
                        )

                        // urgent -> (pinned or important) dot
                        val dotDivider1 = (anyScheduled && (anyFailed || anySent))
                        // Shown when the scheduled label is followed by at least one other label;
                        // for flags 320 (256 and 64) this dot shows and the second stays hidden,
                        // giving scheduled, dot, failed.
                        DotDivider(
                            visible = dotDivider1,
                            modifier = Modifier.padding(horizontal = 4.dp)
                        )

                        TextIndicator(
                            text = ScheduleStrings.sent,
                            visible = anySent
                        )

                        // pinned -> important dot
                        val dotDivider2 = (anySent && anyFailed)
                        // Shown only between the sent and failed labels; with 256 and 128 alone,
                        // only the first dot shows.
                        DotDivider(
                            visible = dotDivider2,
                            modifier = Modifier.padding(horizontal = 4.dp)
                        )

                        TextIndicator(
                            text = ScheduleStrings.failed,
                            visible = anyFailed
                        )
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The returned hook must be registered with the adapter for retry taps to reach
         * onRetryClick.
         */
        fun createDelegate(onRetryClick: (String) -> Unit): EventHook<DecoratedItem<*>> = RetryDelegate(onRetryClick)

        private class RetryDelegate(
            val onRetryClick: (String) -> Unit
        ): CustomEventHook<DecoratedItem<*>>() {

            // Returning itemView only for this item's Holder limits the hook to it; other holders
            // yield null and get no event attached.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                return (viewHolder as? Holder)?.itemView
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                (viewHolder as? Holder)?.apply {
                    // Copies the callback into the Holder's state, which then calls it with the
                    // task uuid when tapped.
                    this.onRetryClick = this@RetryDelegate.onRetryClick
                } ?: return
            }
        }

        /**
         * Read from LayoutIds on each access rather than stored.
         */
        private val layoutResId
            get() = LayoutIds.messageIndicators

        private val viewType
            get() = ViewTypes.messageIndicators
    }
}
