package app.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import app.ui.modifiers.shimmerEffect

/**
 * A row that shows content for loaded data and, while data is null, a placeholder block of
 * actualSize (padded vertically by padding), shimmering when shine is set. isVisible false shows
 * no placeholder at all.
 */
@Composable
fun <T> LoadingRow(
    data: T?,
    actualSize: DpSize,
    padding: Dp = 0.dp,
    modifier: Modifier = Modifier,
    shine: Boolean = true,
    isVisible: Boolean = true,
    content: @Composable RowScope.(T) -> Unit,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        if (data != null) {
            content(data)
        } else if (isVisible) {
            Box(
                Modifier
                    .padding(vertical = padding)
                    .size(actualSize)
                    .shimmerEffect(enabled = shine, shape = RoundedCornerShape(4.dp))
            )
        }
    }
}
