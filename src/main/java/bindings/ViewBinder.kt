package bindings

import Di.CoroutineScope
import Di.launch
import Gi.Flow
import Gi.FlowCollector
import Gi.launchIn
import Gi.onEach
import Vg.CoroutineContext
import android.view.View

/**
 * Child binders share binderScope, so cancelling it stops every binding made through this tree.
 */
open class CoroutineViewBinder<V : View>(
    override val view: V,
    val binderScope: CoroutineScope
) : Binder2<V> {

    override fun <T> bind(data: Flow<T>, block: suspend (T) -> Unit) {
        data.onEach(block).launchIn(binderScope)
    }

    fun asyncProperty(block: suspend () -> Unit) {
        binderScope.launch {
            block()
        }
    }

    fun <Child : View> findChildBinder(id: Int, block: (CoroutineViewBinder<Child>) -> Unit)
        : CoroutineViewBinder<Child> {
        // Throws when no child has this id.
        val child = view.findViewById<Child>(id)!!
        return CoroutineViewBinder(child, binderScope).also(block)
    }

    fun <Child : View> childBinder(child: Child, block: (CoroutineViewBinder<Child>) -> Unit)
        : CoroutineViewBinder<Child> {
        return CoroutineViewBinder(child, binderScope).also(block)
    }

    /**
     * Unlike bind, collection runs in the given context, with the collector instead of onEach.
     */
    open fun <T> property(data: Flow<T>, context: CoroutineContext, collector: FlowCollector<T>) {
        binderScope.launch(context) {
            data.collect(collector)
        }
    }
}
