/*
 * Holds one composable lambda showing the field icon, created once as an object property.
 */
package app.forms.components

import androidx.compose.runtime.Composable
import app.resources.Drawables
import app.ui.chips.showVectorIcon

internal object SelectBlockItemLambda {
    val selectBlockItemLambda: @Composable () -> Unit = {
        showVectorIcon(Drawables.fieldIcon)
    }
}
