package aboutapp

import androidx.compose.runtime.Composable
import bottomsheet.CustomActionScope

/**
 * This object holds the static lambda expression for the about app bottom sheet
 * to prevent it from being re-created on every recomposition.
 */
object ComposableSingletons {
    /**
     * Forwards the receiver scope to drawContent as its bottomSheet argument.
     */
    val bottomSheetContent: @Composable CustomActionScope.() -> Unit = {
        AboutAppBottomSheetLambda.drawContent(this)
    }
}
