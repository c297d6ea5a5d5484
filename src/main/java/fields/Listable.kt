package fields

import com.belbero.model.properties.Property

/**
 * A validated field row that edits one property (built-in or custom) of an entity.
 */
interface Listable<T> : ValidatedItem<T> {
    val property: Property

    /** The value the item holds now; null when none is set. */
    fun selectedValue(): T?
}
