package form

import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel

/**
 * A list item that edits the value of one property of an entity (a task's field, a custom
 * property): the values the user enters come through [eventFlow], errors for the property are shown
 * on the item, and [selectedValue] is what is sent when the entity is saved as a whole.
 */
interface Listable<T> {
    val property: Property

    /** Every value the user enters, as entered. */
    val eventFlow: Channel<T>

    fun showError(message: String)

    /** The value the item holds now; null when none is set. */
    fun selectedValue(): T?
}
