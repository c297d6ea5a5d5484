/*
 * Lays out one full-width row of caller content on the theme's surface color, with an optional
 * divider drawn beneath it. ListElement builds the column, the row and the divider.
 * LazyListElement is a LazyItemScope variant that forwards every argument to ListElement
 * unchanged. Its only difference is that its default modifier is animateItem, so items in a lazy
 * list animate when their placement changes.
 */
package td

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.LazyListElement(
    modifier: Modifier = Modifier.animateItem(),
    selected: Boolean = true,
    elevation: Dp = 0.dp,
    content: @Composable RowScope.() -> Unit
) {
    ListElement(
        modifier = modifier,
        selected = selected,
        elevation = elevation,
        content = content
    )
}
@Composable
fun ListElement(
    modifier: Modifier = Modifier,
    selected: Boolean = true,
    elevation: Dp = 0.dp,
    content: @Composable RowScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            content()
        }
        // The divider appears only when selected is true, which is the default; its start padding
        // equals elevation, so at 0.dp it spans the full width.
        if (selected) {
            Divider(
                modifier = Modifier.padding(start = elevation),
                color = MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}
