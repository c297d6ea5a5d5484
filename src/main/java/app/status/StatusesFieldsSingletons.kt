/*
 * Holds the label and placeholder text composables for the status text field, each kept as one
 * reusable lambda.
 */
package app.status

import app.R
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object StatusesFieldsSingletons {
    val titleContent: @Composable () -> Unit = {
        Text(text = stringResource(R.string.status_title_label))
    }
    val hintContent: @Composable () -> Unit = {
        Text(text = stringResource(R.string.status_hint))
    }
}
