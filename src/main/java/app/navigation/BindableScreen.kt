/*
 * Base for screens that inflate a layout resource and then run a bind block against the inflated
 * view. Subclasses supply createBinding, usually built with bindLayout. onCreateView inflates
 * binding.layoutRes. After each view creation, the lifecycle listener registered in init runs
 * bindBlock with a fresh ControllerBinder. That binder looks up views by id in the new root and
 * wraps each in a ViewBinder tied to the screen's immediateScope.
 */
package app.navigation

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import bindings.ViewBinder
import com.bluelinelabs.conductor.Controller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class BindableScreen(args: Bundle? = null) : BaseScreen(args) {

    interface ScreenBinding {
        val layoutRes: Int
        val bindBlock: ControllerBinder.(View) -> Unit
    }

    class ScreenBindingImpl(
        override val layoutRes: Int,
        override val bindBlock: ControllerBinder.(View) -> Unit,
    ) : ScreenBinding

    protected fun bindLayout(layoutRes: Int, block: ControllerBinder.(View) -> Unit): ScreenBinding =
        ScreenBindingImpl(layoutRes = layoutRes, bindBlock = block)

    /**
     * Built anew for each created view, so ids are always resolved against the current view
     * hierarchy rather than one from an earlier view.
     */
    class ControllerBinder(
        val context: Context,
        private val rootView: View,
        val viewScope: CoroutineScope,
    ) {
        val resources2: Resources get() = context.resources

        // The !! turns an id missing from the inflated layout into a NullPointerException at bind
        // time.
        fun <V : View> bindView(viewId: Int, block: ViewBinder<V>.() -> Unit): ViewBinder<V> =
            ViewBinder<V>(rootView.findViewById<V>(viewId)!!, viewScope).apply(block)

        /** [bindView] under the name the screens call it by. */
        fun <V : View> bind(viewId: Int, block: ViewBinder<V>.() -> Unit): ViewBinder<V> = bindView(viewId, block)

        // The view lookup happens now, so a missing id fails here. The block runs later in a
        // coroutine on viewScope, and the binder is returned before that block has necessarily
        // finished.
        fun <V : View> bindSuspending(viewId: Int, block: suspend ViewBinder<V>.() -> Unit): ViewBinder<V> {
            val binder = ViewBinder<V>(rootView.findViewById<V>(viewId)!!, viewScope)
            viewScope.launch { block(binder) }
            return binder
        }
    }

    /**
     * Lazy, so createBinding runs at most once per screen instance, on first access. The same
     * binding is reused each time the view is recreated.
     */
    protected val binding: ScreenBinding by lazy { createBinding() }

    init {
        // Runs the screen's bind block every time its view has been created.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                binding.bindBlock(ControllerBinder(view.context, view, immediateScope), view)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Passing false leaves attaching the view to the container to the caller.
        return inflater.inflate(binding.layoutRes, container, false)
    }

    protected abstract fun createBinding(): ScreenBinding
}
