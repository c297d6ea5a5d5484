/*
 * Prepares a BottomSheetDialog to host Compose. The ComposeView fills its parent and disposes its
 * composition when the given lifecycle is destroyed. The dialog's decor view is also given the
 * activity as its lifecycle, ViewModel-store and saved-state owner, because ComposeView looks
 * these owners up through the view tree.
 */
package ui.bottomsheet.actions

import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.extensions.android.findAppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

internal fun ComposeView.setupComposeView(
    lifecycle: Lifecycle
) {
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    )
    // Disposal follows the passed lifecycle, not the view's detachment from the window.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(lifecycle))
}

internal fun BottomSheetDialog.setupBottomSheetWindow() {
    // Throws IllegalStateException when the dialog's context doesn't resolve to an
    // AppCompatActivity.
    val activity = this.context.findAppCompatActivity(
    )
        ?: error("can't extract activity from provided context")
    val window = window ?: error("decorView of current window is null")
    val decorView = window.decorView ?: error("decorView of current window is null")

    // These owners must be set before a ComposeView in this window is attached.
    decorView.setViewTreeLifecycleOwner(activity)
    decorView.setViewTreeViewModelStoreOwner(activity)
    decorView.setViewTreeSavedStateRegistryOwner(activity)
}
