package fields

import kotlinx.coroutines.flow.Flow

/**
 * A field row whose values the screen saves, and on which the server's validation error for that
 * field is shown.
 */
interface ValidatedItem<T> {
    val valueFlow: Flow<T>

    fun showError(message: String)
}
