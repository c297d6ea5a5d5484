package aboutapp

import androidx.compose.runtime.Composable
import bottomsheet.CustomActionScope

/**
 * The content of the about screen's bottom sheet, drawn in the sheet's own scope.
 */
@Composable
fun StartWorkScreen(scope: CustomActionScope) {
    ComposableSingletons.bottomSheetContent(scope)
}
