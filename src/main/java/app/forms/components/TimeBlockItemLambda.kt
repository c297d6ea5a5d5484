package app.forms.components

import androidx.compose.runtime.Composable
import app.resources.Drawables
import app.ui.chips.VectorIcon

internal object TimeBlockItemLambda {
    /**
     * Held in an object so every time item reuses one icon lambda instance.
     */
    val timeBlockItemLambda: @Composable () -> Unit = {
        VectorIcon.showVectorIcon(Drawables.fieldIcon)
    }
}
