/*
 * Holds one shared composable lambda that shows the field icon, created once per object.
 */
package app.forms.components

import androidx.compose.runtime.Composable
import app.resources.Drawables
import app.ui.chips.showVectorIcon

internal object TimeBlockItemLambda {
    val timeBlockItemLambda: @Composable () -> Unit = {
        showVectorIcon(Drawables.fieldIcon)
    }
}
