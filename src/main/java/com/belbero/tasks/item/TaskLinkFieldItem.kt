package com.belbero.tasks.item

import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import bindings.ViewBinder
import bindings.bindBoolean
import bindings.bindText
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import com.belbero.model.properties.Property
import com.belbero.tasks.R
import com.belbero.ui.views.OutlineLayout
import com.belbero.ui.views.bindIcon
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import links.AttachTaskResult
import listable.Listable
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem

class TaskLinkFieldItem(
    private val property: Property,
    private val enabled: Flow<Boolean>,
    initialLink: AttachTaskResult?,
    private val detachable: Boolean,
    private val clickable: Boolean,
) : DecoratedItem<TaskLinkFieldItem.Holder>(), Listable<AttachTaskResult> {

    /**
     * Every view binding in Holder maps this flow, so setting its value updates the row without a
     * rebind.
     */
    val linkState: MutableStateFlow<AttachTaskResult?> = MutableStateFlow(initialLink)

    override val layoutRes: Int = R.layout.layout_task_link_field

    override val type: Int = R.id.task_link_field_type

    override fun onMessage(message: String) = Unit

    override val property_: Property
        get() = property

    val isClickable: Boolean
        get() = clickable

    val isDetachable: Boolean
        get() = detachable

    override fun createViewHolder(v: View): Holder = Holder(v)

    override val events: Channel<AttachTaskResult> = Channel()

    class Holder(view: View) : CoroutineViewHolder<TaskLinkFieldItem>(view) {

        val attach = view.findViewById<Button>(R.id.attach_button)

        private val outline = view.findViewById<OutlineLayout>(R.id.outline)

        private val attachName = view.findViewById<TextView>(R.id.attach_name)

        private val attachType = view.findViewById<TextView>(R.id.attach_type)

        val detach = view.findViewById<ImageButton>(R.id.detach)

        private fun ViewBinder.bindAttach(item: TaskLinkFieldItem) {
            // The attach button is shown only while there is no link, and the outline only while
            // there is one, so exactly one of them is visible.
            bindBoolean(item.linkState.map { it == null })
        }

        private fun ViewBinder.bindOutline(item: TaskLinkFieldItem) {
            bindBoolean(item.linkState.map { it != null })
            // 0 stands for "no icon" when nothing is linked.
            bindIcon(item.linkState.map { it?.id ?: 0 })
        }

        private fun ViewBinder.bindAttachName(item: TaskLinkFieldItem) {
            bindText(item.linkState.map { it?.name })
        }

        private fun ViewBinder.bindAttachType(item: TaskLinkFieldItem) {
            bindText(
                item.linkState.map { result ->
                    if (result != null) {
                        (view as TextView).context.getString(result.typeNameRes)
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

            // Set on every bind because recycled holders may have shown an item with different
            // flags. The button shows if either flag is set, and the open icon wins when both are.
            detach.isVisible = item.isDetachable || item.isClickable
            if (item.isClickable) {
                detach.setImageResource(R.drawable.ic_link_open)
            } else {
                detach.setImageResource(R.drawable.ic_link_detach)
            }
        }

        override fun onBindPayloads(item: TaskLinkFieldItem, payloads: List<Any>) {

        }
    }

    companion object {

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
                // This hook is registered for every DecoratedItem, so other item types are skipped
                // here.
                val linkField = item as? TaskLinkFieldItem ?: return
                if (linkField.isClickable) {
                    // A clickable field with no link yet ignores the click.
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

                // The hard cast holds because onBind returns null for any other holder, and
                // FastAdapter calls attachEvent only when onBind returns a view.
                val holder = viewHolder as Holder

                // Clicks within 300 ms of the last accepted click are ignored
                var lastAttachClick = 0L
                holder.attach.setOnClickListener {
                    val now = SystemClock.elapsedRealtime()
                    // Strict comparison: a second click exactly 300 ms later is still ignored. The
                    // timer starts at 0 and elapsedRealtime counts from boot, so the first click
                    // is accepted.
                    if (lastAttachClick + 300L < now) {
                        lastAttachClick = now
                        attachEntity()
                    }
                }

                // Detach keeps its own timer, so an attach click never throttles a detach click or
                // the reverse.
                var lastDetachClick = 0L
                holder.detach.setOnClickListener {
                    val now = SystemClock.elapsedRealtime()
                    if (lastDetachClick + 300L < now) {
                        lastDetachClick = now
                        detachEntity()
                    }
                }
            }
        }
    }
}
