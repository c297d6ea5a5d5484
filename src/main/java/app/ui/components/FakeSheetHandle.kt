/*
 * Draws a small bar that looks like a bottom sheet's drag handle but has no drag behaviour. It is
 * a 32 by 4 dp Spacer filled with the theme's onSurface colour.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FakeSheetHandle(
    modifier: Modifier = Modifier,
) {
    Spacer(
        modifier
            .size(width = 32.dp, height = 4.dp)
            .background(MaterialTheme.colorScheme.onSurface, RoundedCornerShape(50))
    )
}
