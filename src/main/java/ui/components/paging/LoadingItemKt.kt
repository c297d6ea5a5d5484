/*
 * Draws a centred, animated progress spinner as a paging row inside a lazy list. The flag picks
 * one of two spinner styles, while the surrounding box fills the row's width either way.
 */
package ui.components.paging

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.LoadingItem(fullWidth: Boolean = true, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .animateItem()
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // For example, true gives a 24dp-wide spinner with a 2dp stroke in the primary colour and
        // 16dp vertical padding, while false gives 27dp, 3dp, the secondary colour and 12.5dp
        // padding.
        if (fullWidth) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .width(24.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colors.primary
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(vertical = 12.5.dp)
                    .width(27.dp),
                strokeWidth = 3.dp,
                color = MaterialTheme.colors.secondary
            )
        }
    }
}
