/*
 * Models the entries of an action sheet: a fixed action with icon, title, optional text and click
 * handler, or a free-form composable block. The builder collects actions in call order through
 * addItem, which wraps its arguments in an ActionItem.
 */
package ui.bottomsheet.actions

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable

@Immutable
sealed interface ActionSheetItem {
    class ActionItem(
        @param:DrawableRes val iconRes: Int,
        @param:StringRes val titleRes: Int,
        @param:StringRes val textRes: Int,
        val onClick: () -> Unit,
    ) : ActionSheetItem

    class CustomItem(val block: @Composable (ColumnScope) -> Unit) : ActionSheetItem

    class ActionSheetBuilder : ActionSheetItem {
        val items: MutableList<ActionItem> = mutableListOf()
        /**
         * textRes defaults to 0, which the row renderer treats as no secondary line.
         */
        fun addItem(@DrawableRes iconRes: Int, @StringRes titleRes: Int, @StringRes textRes: Int = 0, onClick: () -> Unit,) {
            items.add(ActionItem(iconRes, titleRes, textRes, onClick))
        }
    }
}
