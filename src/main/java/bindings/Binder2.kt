/*
 * Contract pairing a view with binding flows to suspending update blocks.
 */
package bindings

import kotlinx.coroutines.flow.Flow
import android.view.View

interface Binder2<V : View> {
    val view: V
    fun <T> bind(data: Flow<T>, block: suspend (T) -> Unit)
}
