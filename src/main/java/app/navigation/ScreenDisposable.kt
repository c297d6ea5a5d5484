/*
 * Ties a compose view's composition to a Conductor screen: installFor adds a lifecycle listener to
 * the screen and returns a callback that removes it again.
 */
package app.navigation

import android.view.View
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.bluelinelabs.conductor.Controller

class ScreenDisposable(private val screen: BaseScreen) : ViewCompositionStrategy {

    override fun installFor(view: AbstractComposeView): () -> Unit {
        val screenDisposableListener = ComposeDisposeListener()
        screen.addLifecycleListener(screenDisposableListener)

        return { disposeScreen(this, screenDisposableListener) }
    }

    private fun disposeScreen(screenDisposable: ScreenDisposable, listener: ComposeDisposeListener) {
        screenDisposable.screen.removeLifecycleListener(listener)
    }

    private class ComposeDisposeListener : Controller.LifecycleListener() {

        /**
         * The view passed here is the controller's own view, so the composition is disposed only
         * when that root view is a ComposeView.
         */
        override fun preDestroyView(controller: Controller, view: View) {
            (view as? ComposeView)?.disposeComposition()
        }
    }
}
