/*
 * Collects flows for a view inside the coroutine scope it is given, and child binders made here
 * reuse that same scope.
 */
package bindings

import android.view.View
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

open class ViewBinder<V : View>(
    override val view: V,
    val binderScope: CoroutineScope
) : Binder2<V> {

    override fun <T> bind(data: Flow<T>, block: suspend (T) -> Unit) {
        // Each call starts a new collector, so binding one flow twice runs the block twice per
        // value.
        data.onEach(block).launchIn(binderScope)
    }

    /** The same as bind, under the name the screens call it by. */
    fun <T> observe(data: Flow<T>, block: suspend (T) -> Unit) = bind(data, block)

    fun asyncProperty(block: suspend () -> Unit) {
        binderScope.launch {
            block()
        }
    }

    fun <Child : View> findChildBinder(id: Int, block: (ViewBinder<Child>) -> Unit)
        : ViewBinder<Child> {
        // Throws a NullPointerException when no view with this id exists under the view.
        val child = view.findViewById<Child>(id)!!
        // The block configures the child binder before it is returned.
        return ViewBinder(child, binderScope).also(block)
    }

    fun <Child : View> childBinder(child: Child, block: (ViewBinder<Child>) -> Unit)
        : ViewBinder<Child> {
        return ViewBinder(child, binderScope).also(block)
    }

    open fun <T> property(data: Flow<T>, context: CoroutineContext, collector: FlowCollector<T>) {
        // The given context is added to the scope's context for this collector only, for example
        // to choose a dispatcher.
        binderScope.launch(context) {
            data.collect(collector)
        }
    }
}
