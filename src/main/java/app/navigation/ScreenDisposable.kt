package app.navigation

import Z4.d_2
import android.view.View
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

class ScreenDisposable(private val screen: BaseScreen) : ViewCompositionStrategy {

    /**
     * The same listener instance goes to the returned callback, so disposal hands back exactly
     * what installation passed to the screen.
     */
    override fun installFor(view: AbstractComposeView): () -> Unit {
        val screenDisposableListener = ComposeDisposeListener()
        screen.m(screenDisposableListener)

        return { disposeScreen(this, screenDisposableListener) }
    }

    private fun disposeScreen(screenDisposable: ScreenDisposable, listener: ComposeDisposeListener) {
        screenDisposable.screen.N0(listener)
    }

    private class ComposeDisposeListener : d_2.e_2() {

        /**
         * Views that are not a ComposeView are ignored.
         */
        override fun s(controller: d_2, view: View) {
            (view as? ComposeView)?.f()
        }
    }
}
