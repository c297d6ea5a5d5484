/*
 * Represents a task's content text field and its kind chips as a list item, keeping the text, the
 * selected kind and an error message in state flows that the holder binds to views. When the
 * holder is attached, it binds the text field to content and error, and binds the enabled flow to
 * both the field and the chip children. Each payload bind then checks the chip for the current
 * kind and installs a listener that writes chip changes back into kind. selectedValue reads
 * content directly, while valueFlow delivers whatever is sent on events.
 */
package com.belbero.tasks.item

import android.content.Context
import android.view.View
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import app.tasks.Ids
import app.tasks.Layouts
import app.tasks.Strings
import bindings.bindChildrenEnabled
import bindings.bindEnabled
import com.google.android.material.chip.ChipGroup
import com.belbero.model.properties.Property
import com.belbero.model.task.TaskKind
import com.belbero.ui.views.input.InputFieldView
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow
import form.Releasable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import forms.bindError
import forms.bindText
import ui.view.setVisibleWithFade

class TaskContentFieldItem(
        override val property: Property,
        private val enabled: Flow<Boolean>,
        initialKind: TaskKind,
        initialContent: String
) : DecoratedItem<TaskContentFieldItem.ContentFieldHolder>(), Listable<String> {

    /**
     * Selected kind; the chip listener writes it, and it is read both to check a chip and to pick
     * the fallback display text.
     */
    val kind = MutableStateFlow(initialKind)

    val content = MutableStateFlow(initialContent)

    /**
     * Null means no error; showError sets a message, which the bound field shows through
     * bindError.
     */
    val error = MutableStateFlow<String?>(null)

    override val layoutRes = Layouts.itemTaskContentField
    override val type = Ids.taskContentFieldItem

    /**
     * Each value sent on this channel is received by only one collector of valueFlow, since
     * receiveAsFlow hands elements out rather than broadcasting them.
     */
    val events = Channel<String>()
    override val valueFlow = events.receiveAsFlow()

    override fun selectedValue(): String = content.value

    // Falls back to a kind-specific text when the content is blank
    fun getDisplayContent(context: Context): String =
            content.value.takeIf { it.isNotBlank() } ?: context.getString(
                    when (kind.value) {
                        // Blank includes whitespace-only text, so content of only spaces also
                        // shows the kind text; for example, MEETING gives taskContentMeeting.
                        TaskKind.CALL -> Strings.taskContentCall
                        TaskKind.MEETING -> Strings.taskContentMeeting
                        TaskKind.EVENT -> Strings.taskContentEvent
                        TaskKind.REMINDER -> Strings.taskContentReminder
                        TaskKind.EMAIL -> Strings.taskContentEmail
                    }
            )

    fun isEnabled(): Flow<Boolean> = enabled

    override fun createViewHolder(view: View) = ContentFieldHolder(view)

    override fun showError(message: String) {
        error.value = message
    }

    class ContentFieldHolder(view: View) : CoroutineViewHolder<TaskContentFieldItem>(view),
            Releasable {

        private val contentView = view.findViewById<InputFieldView>(Ids.content)!!
                .also {
                    // Keep the parent list from stealing touches while the text field is used
                    it.editText.setOnTouchListener { view, _ ->
                        view.parent.requestDisallowInterceptTouchEvent(true)
                        // Returning false leaves the touch for the edit text to handle as usual;
                        // only the parent's interception is turned off for the current gesture.
                        false
                    }
                }

        private val kindGroup = view.findViewById<ChipGroup>(Ids.kind)!!

        /**
         * Bindings are made once per attach and follow later flow emissions without rebinding;
         * checking the right chip is left to bindPayloadable.
         */
        override fun onItemAttached(item: TaskContentFieldItem) {
            with(contentView) {
                bindView {
                    with(item) {
                        bindText(content, true)
                        bindError(error)
                        bindEnabled(isEnabled())
                    }
                }
            }
            with(kindGroup) {
                bindView {
                    with(item) {
                        bindChildrenEnabled(isEnabled())
                    }
                }
            }
        }

        override fun bindPayloadable(item: TaskContentFieldItem, payloads: List<Any>) {
            with(kindGroup) {
                // The listener is cleared first so that checking the chip for the current kind
                // fires no listener, including one left from an earlier item shown by this
                // recycled holder, that would write into a kind flow.
                setOnCheckedChangeListener(null)
                check(
                        when (item.kind.value) {
                            TaskKind.CALL -> Ids.kindCall
                            TaskKind.MEETING -> Ids.kindMeeting
                            TaskKind.EVENT -> Ids.kindEvent
                            TaskKind.REMINDER -> Ids.kindReminder
                            TaskKind.EMAIL -> Ids.kindEmail
                        }
                )
                // Chip ids map back to kinds, and any other id becomes CALL.
                setOnCheckedChangeListener { _, checkedId ->
                    item.kind.value = when (checkedId) {
                        Ids.kindCall -> TaskKind.CALL
                        Ids.kindMeeting -> TaskKind.MEETING
                        Ids.kindEvent -> TaskKind.EVENT
                        Ids.kindReminder -> TaskKind.REMINDER
                        Ids.kindEmail -> TaskKind.EMAIL
                        else -> TaskKind.CALL
                    }
                }
            }
        }

        override fun release() {
            // On release, the edit text is faded to visible over 250 ms.
            contentView.editText.setVisibleWithFade(duration = 250L)
        }
    }
}
