/*
 * Base for screens whose whole view is a ComposeView rendering ComposeContent inside AppTheme.
 * onCreateView builds a full-size ComposeView with nested scrolling off and a ScreenDisposable
 * composition strategy. onViewCreated then sets the content before calling the base class.
 * Subclasses override ComposeContent, or composeOn to change the wrapping.
 */
package app.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import ui.theme.AppTheme

abstract class ComposableScreen(args: Bundle? = null) : BaseScreen(args) {

    protected open fun composeOn(view: ComposeView) {
        view.setContent {
            AppTheme {
                ComposeContent()
            }
        }
    }

    @Composable
    protected open fun ComposeContent() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        ComposeView(
            context = container.context,
        ).also { compose ->
            compose.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            ViewCompat.setNestedScrollingEnabled(compose, false)
            compose.setViewCompositionStrategy(ScreenDisposable(this))
        }

    override fun onViewCreated(view: View) {
        // The cast holds only while onCreateView returns a ComposeView.
        composeOn(view as ComposeView)
        super.onViewCreated(view)
    }
}
