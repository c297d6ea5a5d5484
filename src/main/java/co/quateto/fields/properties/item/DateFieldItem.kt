/*
 * Holds a date property's value for a form list and shows it in an outline text view. The current
 * date lives in date, which the view renders as text. Each pick also goes on a conflated channel
 * exposed as valueFlow, so a slow collector only sees the newest date. Messages given to showError
 * go to error and then onto the view.
 */
package co.quateto.fields.properties.item

import android.view.View
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import app.ui.text.bindText
import bindings.bindEnabled
import co.quateto.fields.properties.R
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyValue
import com.belbero.ui.views.text.OutlineTextView
import datetimepicker.pickDate
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

/**
 * A date field for a property's value (a custom date property): a tap opens the date picker, and the
 * picked date is held and offered on [events].
 */
class DateFieldItem(
    override val property: Property,
    initial: LocalDate?,
    val enabled: Flow<Boolean>,
) : DecoratedItem<DateFieldItem.Holder>(), Listable<LocalDate> {

    val date = MutableStateFlow(initial)

    /**
     * CONFLATED keeps only the newest unread date, so trySend never fails for lack of room.
     * receiveAsFlow hands each date to just one collector.
     */
    val events: Channel<LocalDate> = Channel(Channel.CONFLATED)
    override val valueFlow = events.receiveAsFlow()

    override val layoutRes: Int = R.layout.item_date_field
    override val type: Int = R.id.date_field_item

    val error = MutableStateFlow("")

    override fun showError(message: String) {
        error.value = message
    }

    override fun selectedValue(): LocalDate? = date.value

    override fun createViewHolder(v: View) = Holder(v)

    class Holder(view: View) : CoroutineViewHolder<DateFieldItem>(view) {

        private val dateView = view as OutlineTextView

        override fun bindFlows(item: DateFieldItem) {
            bind(dateView) {
                // A null date shows as empty text.
                bindText(item.date.map { it?.let(PropertyValue.Date::dateToString).orEmpty() })
                bindEnabled(item.enabled)
            }
            item.error.collectSafely("error") { dateView.setError(it) }
            dateView.setOnClickListener {
                scope.launch {
                    // The picker opens at the held date at start of day, or with null when there
                    // is none. A null result changes nothing.
                    val picked = pickDate(dateView.context, item.date.value?.toDateTimeAtStartOfDay())
                        ?: return@launch
                    // date is set before the send, so selectedValue already returns the pick when
                    // a collector reacts to it.
                    item.date.value = picked
                    item.events.trySend(picked)
                }
            }
        }

        override fun bindPayloadable(item: DateFieldItem, payloads: List<Any>) {
            dateView.setHint(item.property.name)
        }
    }
}
