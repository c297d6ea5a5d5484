/*
 * Supplies a reusable composable title that shows the localized employees heading.
 */
package app.ui.filter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.R

object EmployeesScreenComposables {
    /**
     * The title stays on one line, and long translations end in an ellipsis instead of wrapping.
     */
    val screenTitleLambda: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.employees_title),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
}
