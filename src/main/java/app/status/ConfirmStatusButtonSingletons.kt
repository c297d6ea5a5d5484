/*
 * Holds one reusable composable lambda that draws the confirm icon, tinted to read on the primary
 * color.
 */
package app.status

import app.R
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.ui.chips.VectorIcon

internal object ConfirmStatusButtonSingletons {
    val content: @Composable () -> Unit = {
        VectorIcon(R.drawable.ic_confirm, tint = MaterialTheme.colorScheme.onPrimary)
    }
}
