/*
 * Shows one task-link field as a list row. While nothing is linked it shows an attach button; once
 * linked it shows an outlined card with the link's name, a type label and an action icon. The
 * current link lives in linkState, and the holder maps that flow into the visibility, text and
 * icon of each view. Row taps and button taps are wired separately by the two companion hooks,
 * which read the item's flags and linkState when a click arrives.
 */
package com.belbero.tasks.item

import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import bindings.ViewBinder
import bindings.bindVisibility
import bindings.bindText
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import com.belbero.model.properties.Property
import app.tasks.Ids
import app.tasks.Layouts
import app.tasks.Icons
import com.belbero.ui.views.OutlineLayout
import com.belbero.ui.views.icon
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import links.AttachTaskResult
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem

class TaskLinkFieldItem(
    override val property: Property,
    private val enabled: Flow<Boolean>,
    initialLink: AttachTaskResult?,
    private val detachable: Boolean,
    private val clickable: Boolean,
) : DecoratedItem<TaskLinkFieldItem.Holder>(), Listable<AttachTaskResult> {

    /**
     * Null means nothing is attached. selectedValue, every Holder binding and linkClickHook all
     * read this single value.
     */
    val linkState: MutableStateFlow<AttachTaskResult?> = MutableStateFlow(initialLink)

    override val layoutRes: Int = Layouts.taskLinkField

    override val type: Int = Ids.taskLinkFieldType

    /**
     * This field never displays errors, so the message is discarded.
     */
    override fun showError(message: String) = Unit

    override fun selectedValue(): AttachTaskResult? = linkState.value

    val isClickable: Boolean
        get() = clickable

    val isDetachable: Boolean
        get() = detachable

    override fun createViewHolder(v: View): Holder = Holder(v)

    /**
     * Values sent here come out of valueFlow. Channel() has no buffer, so a send suspends until a
     * collector takes the value, and receiveAsFlow hands each value to only one collector.
     */
    val events: Channel<AttachTaskResult> = Channel()
    override val valueFlow = events.receiveAsFlow()

    class Holder(view: View) : CoroutineViewHolder<TaskLinkFieldItem>(view) {

        val attach = view.findViewById<Button>(Ids.attachButton)!!

        private val outline = view.findViewById<OutlineLayout>(Ids.outline)!!

        private val attachName = view.findViewById<TextView>(Ids.attachName)!!

        private val attachType = view.findViewById<TextView>(Ids.attachType)!!

        val detach = view.findViewById<ImageButton>(Ids.detach)!!

        private fun ViewBinder<Button>.bindAttach(item: TaskLinkFieldItem) {
            // Visible exactly when the outline is hidden, so only one of the two shows at a time.
            bindVisibility(item.linkState.map { it == null })
        }

        private fun ViewBinder<OutlineLayout>.bindOutline(item: TaskLinkFieldItem) {
            bindVisibility(item.linkState.map { it != null })
            // 0 stands for "no icon" when nothing is linked; a link is a discussion.
            icon(item.linkState.map { if (it != null) Icons.linkedDiscussion else 0 })
        }

        private fun ViewBinder<TextView>.bindAttachName(item: TaskLinkFieldItem) {
            bindText(item.linkState.map { it?.name })
        }

        private fun ViewBinder<TextView>.bindAttachType(item: TaskLinkFieldItem) {
            bindText(
                item.linkState.map { result ->
                    if (result != null) {
                        // The type label is a string resource, resolved through the holder's
                        // context on each emission.
                        view.context.getString(result.typeNameRes)
                    } else {
                        null
                    }
                }
            )
        }

        override fun bindFlows(item: TaskLinkFieldItem) {
            bind(attach) { bindAttach(item) }

            bind(outline) { bindOutline(item) }
            bind(attachName) { bindAttachName(item) }
            bind(attachType) { bindAttachType(item) }

            // These flags are read once per bind, not from a flow. The same button either opens or
            // detaches: when clickable is true it gets the open icon even if detachable is also
            // true. With clickable false and detachable true it shows the detach icon, and with
            // both false it is hidden.
            detach.isVisible = item.isDetachable || item.isClickable
            if (item.isClickable) {
                detach.setImageResource(Icons.linkOpen)
            } else {
                detach.setImageResource(Icons.linkDetach)
            }
        }

        // Payload-only updates change nothing here; visible changes arrive through linkState.
        override fun bindPayloadable(item: TaskLinkFieldItem, payloads: List<Any>) {

        }
    }

    companion object {

        /**
         * Builds a hook that listens on the whole row view, but only for this item's holder. It
         * calls onClick only when the row belongs to a clickable TaskLinkFieldItem with a non-null
         * link, and passes that current link.
         */
        fun linkClickHook(
            onClick: (AttachTaskResult) -> Unit,
        ): ClickEventHook<DecoratedItem<*>> = object : ClickEventHook<DecoratedItem<*>>() {

            override fun onBind(
                viewHolder: RecyclerView.ViewHolder
            ): View? = (viewHolder as? Holder)?.itemView

            override fun onClick(
                v: View,
                position: Int,
                fastAdapter: FastAdapter<DecoratedItem<*>>,
                item: DecoratedItem<*>,
            ) {
                val linkField = item as? TaskLinkFieldItem ?: return
                if (linkField.isClickable) {
                    linkField.linkState.value?.let(onClick)
                }
            }
        }

        fun attachDetachHook(
            attachEntity: () -> Unit,
            detachEntity: () -> Unit,
        ): EventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {

            override fun onBind(
                viewHolder: RecyclerView.ViewHolder,
            ): View? = (viewHolder as? Holder)?.itemView

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder,
            ) {

                // The hard cast matches onBind, which yields a view only for Holder.
                val holder = viewHolder as Holder

                // Clicks within 300 ms of the last accepted click are ignored
                var lastAttachClick = 0L
                holder.attach.setOnClickListener {
                    val now = SystemClock.elapsedRealtime()
                    // For example, after a click accepted at 1000 ms, a click at 1200 is ignored
                    // because 1300 < 1200 is false, while a click at 1301 is accepted. Ignored
                    // clicks do not move the timer.
                    if (lastAttachClick + 300L < now) {
                        lastAttachClick = now
                        attachEntity()
                    }
                }

                var lastDetachClick = 0L
                holder.detach.setOnClickListener {
                    val now = SystemClock.elapsedRealtime()
                    // Uses the same 300 ms rule as attach, with an independent timestamp, so a
                    // quick attach tap does not block a detach tap.
                    if (lastDetachClick + 300L < now) {
                        lastDetachClick = now
                        detachEntity()
                    }
                }
            }
        }
    }
}
