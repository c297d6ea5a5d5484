/*
 * Holds a reusable composable lambda that draws the calendar vector icon.
 */
package app.forms.components

import androidx.compose.runtime.Composable
import app.di2.DrawableIds
import app.ui.chips.showVectorIcon

internal object DateBlockItemSingletons {
    val lambda1: @Composable () -> Unit = {
        showVectorIcon(
            iconRes = DrawableIds.calendar,
        )
    }
}
