/*
 * Provides a reusable lazy-list item lambda that draws a full-width row 36 dp tall with a progress
 * spinner centered horizontally.
 */
package app.ui.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object EmployeesListComposables {
    // List item showing a centered progress indicator
    val listItemLambda: @Composable LazyItemScope.() -> Unit =
        {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .height(36.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The spinner colour comes from the enclosing MaterialTheme, so it follows
                // whatever colour scheme that theme provides.
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        }
}
