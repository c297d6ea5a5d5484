/*
 * Represents a task's due date as a clickable list item whose text shows the formatted date, or a
 * not-set string when the date is null. The holder binds that text through a flow that maps each
 * dueAt value to a string. A click outside a 300 ms window opens a date-time picker in the
 * holder's coroutine scope. A picked value is written to dueAt, which updates the text through the
 * binding, and is then sent on events for collectors of valueFlow.
 */
package com.belbero.tasks.item

import android.content.Context
import android.os.SystemClock
import android.view.View
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import app.phone.formatFull
import app.tasks.Ids
import app.tasks.Layouts
import app.tasks.Strings
import app.ui.text.bindText
import bindings.ViewBinder
import bindings.bindEnabled
import bindings.notifyClick
import com.belbero.model.properties.Property
import com.belbero.ui.views.text.OutlineTextView
import datetimepicker.pickDateTime
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.joda.time.DateTime

class TaskDueAtFieldItem(
        override val property: Property,
        private val enabled: Flow<Boolean>,
        initialDueAt: DateTime?
) : DecoratedItem<TaskDueAtFieldItem.DueAtFieldHolder>(), Listable<DateTime> {

    /**
     * Null means no due date; the value seeds the picker and is shown as the not-set text.
     */
    val dueAt = MutableStateFlow<DateTime?>(initialDueAt)

    override val layoutRes = Layouts.itemTaskDueAtField
    override val type = Ids.taskDueAtFieldItem

    /**
     * Channel() has no buffer, so each send in pickNewDate suspends until a collector of valueFlow
     * receives the value.
     */
    val events = Channel<DateTime>()
    override val valueFlow = events.receiveAsFlow()

    /**
     * May return null even though Listable is typed with DateTime, because the state allows an
     * unset date.
     */
    override fun selectedValue(): DateTime? = dueAt.value

    fun isEnabled(): Flow<Boolean> = enabled

    override fun createViewHolder(view: View) = DueAtFieldHolder(view)

    override fun showError(message: String) {
    }

    class DueAtFieldHolder(view: View) : CoroutineViewHolder<TaskDueAtFieldItem>(view) {

        /**
         * The layout's root view must be the OutlineTextView itself, otherwise this cast throws
         * ClassCastException.
         */
        private val dueAtView = view as OutlineTextView

        override fun onItemAttached(item: TaskDueAtFieldItem) {
            with(dueAtView) {
                bindView {
                    val bindView = this
                    with(item) {
                        bindText(
                                DueAtTextFlow(
                                        dueAt,
                                        bindView
                                )
                        )
                        val clickView = bindView.view
                        // Time of the last accepted click; starting at 0 lets the first click
                        // through once elapsedRealtime exceeds 300 ms.
                        var lastClickAt = 0L
                        val resetOnEveryClick = false
                        clickView.setOnClickListener {
                            val now = SystemClock.elapsedRealtime()
                            // Ignore repeated clicks within 300 ms
                            if (lastClickAt + 300L < now) {
                                // Only accepted clicks move the window: after an accepted click at
                                // 800 ms, a click at 1000 ms is ignored because 800 + 300 is not
                                // below 1000, while one at 1101 ms opens the picker.
                                lastClickAt = now
                                bindView.notifyClick()
                                val context = bindView.view.context
                                pickNewDate(item, context)
                            }
                            if (resetOnEveryClick) {
                                lastClickAt = now
                            }
                        }
                        bindEnabled(isEnabled())
                    }
                }
            }
        }

        override fun bindPayloadable(item: TaskDueAtFieldItem, payloads: List<Any>) {
        }

        /**
         * Maps each dueAt emission to display text as it arrives; the binder is kept only to reach
         * a Context for the not-set string.
         */
        private class DueAtTextFlow(
                private val source: Flow<DateTime?>,
                private val binder: ViewBinder<*>,
        ) : Flow<String> {

            override suspend fun collect(collector: FlowCollector<String>) {
                source.collect(DueAtTextCollector(collector, binder))
            }

            private class DueAtTextCollector(
                    private val collector: FlowCollector<String>,
                    private val binder: ViewBinder<*>,
            ) : FlowCollector<DateTime?> {

                override suspend fun emit(value: DateTime?) {
                    // A set date is formatted with formatFull, and a null date falls back to the
                    // dueAtNotSet resource.
                    val text = value?.formatFull()
                            ?: (binder.view as OutlineTextView).context.getString(Strings.dueAtNotSet)
                    collector.emit(text)
                }
            }
        }

        private fun pickNewDate(
                item: TaskDueAtFieldItem,
                context: Context
        ) {
            // Runs in the holder's scope, so if that scope is cancelled while the picker or the
            // send is suspended, the pick is dropped.
            scope.launch {
                val selectedDateTime = pickDateTime(context, item.dueAt.value)

                // A null result from the picker leaves both dueAt and events untouched.
                if (selectedDateTime != null) {
                    // dueAt is set before sending, so a collector of valueFlow already sees the
                    // new date through selectedValue.
                    item.dueAt.value = selectedDateTime
                    item.events.send(selectedDateTime)
                }
            }
        }
    }
}
