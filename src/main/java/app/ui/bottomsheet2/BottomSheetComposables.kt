/*
 * Exposes a reusable composable lambda that draws DragHandle, for use as a sheet's drag-handle
 * slot.
 */
package app.ui.bottomsheet2

import androidx.compose.runtime.Composable

object BottomSheetComposables {
    val sheetDragHandleContent: @Composable () -> Unit = @Composable {
        DragHandle()
    }
}
