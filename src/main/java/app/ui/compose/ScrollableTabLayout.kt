/*
 * Draws a scrollable tab row whose selection bar matches the width of each tab's label content,
 * not the whole tab cell. Each tab's content column reports its pixel width into a shared array
 * state. The indicator combines those widths with the row's tab positions to get a width and a
 * left offset for every tab. The pair for the selected tab then drives an animated bar. Widths
 * start at zero, so a tab's bar has zero width until that tab has been measured.
 */
package app.ui.compose

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ScrollableTabLayout(
    selectedTabIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    tabs: List<@Composable ColumnScope.() -> Unit>,
) {
    // Density turns the pixel widths into Dp, and it is also a key for the remembered boundaries.
    val density = LocalDensity.current
    // Measured content width of each tab, in pixels
    val tabWidth = remember { mutableStateOf(Array(tabs.size) { 0 }) }

    // With zero edge padding the first tab starts at the row's left edge, and the empty divider
    // removes the default bottom line.
    ScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier,
        containerColor = backgroundColor,
        edgePadding = 0.dp,
        indicator = { tabPositions ->
            val boundaries by remember(tabPositions, density) { derivedStateOf { tabBounds(tabPositions, density, tabWidth.value) } }
            if (selectedTabIndex < tabPositions.size) {
                // Boundaries hold one pair per tab position, so the guard above keeps this lookup
                // in range.
                Spacer(
                    modifier = Modifier
                        .tabIndicatorOffset(boundaries[selectedTabIndex])
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(
                                topStart = 3.dp,
                                topEnd = 3.dp,
                            ),
                        )
                )
            }
        },
        divider = {},
    ) {
        // Each index here is the same index used for the width array and for the tab positions.
        tabs.forEachIndexed { index, tab ->
            Tab(
                selected = selectedTabIndex == index,
                onClick = { onSelect(index) },
                content = {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .wrapContentWidth()
                            .height(48.dp)
                            .onSizeChanged { size ->
                                val widths = tabWidth.value
                                // A new array is built rather than written in place, so the state
                                // holds a new reference and the derived boundaries are computed
                                // again. It also grows when the index is past the end, with the
                                // gaps filled by zero; for example, widths [40, 0] with index 2 at
                                // 60 px become [40, 0, 60]. Because onSizeChanged comes after the
                                // padding, the width does not include the 16dp on each side.
                                tabWidth.value = Array(maxOf(widths.size, index + 1)) { i ->
                                    if (i == index) size.width else widths.getOrElse(i) { 0 }
                                }
                            },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Provided through LocalTextStyle, so text in the tab that uses the
                        // default style turns primary when selected and onSurface otherwise.
                        val textStyle = MaterialTheme.typography.labelLarge
                            .copy(
                                color = if (selectedTabIndex == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            )
                        CompositionLocalProvider(LocalTextStyle provides textStyle) { tab() }
                    }
                },
            )
        }
    }
}

/**
 * Returns a width and a left offset for each tab, with the bar centred in its cell. For example,
 * left 100dp, cell width 120dp and content 80dp give an offset of 100 + (120 - 80) / 2 = 120dp. A
 * missing width counts as zero, which gives a zero-width bar at the cell centre.
 */
private fun tabBounds(
    tabPositions: List<TabPosition>,
    density: Density,
    tabSize: Array<Int>,
): List<Pair<Dp, Dp>> {
    return tabPositions.mapIndexed { index, tab ->
        val size = with(density) { tabSize.getOrElse(index) { 0 }.toDp() }
        val offset = tab.left + (tab.width - size) / 2

        Pair(size, offset)
    }
}

/**
 * Because composed is used, each call site keeps its own animation state. The bar eases to its new
 * width and position over the same 250 ms, so it slides and resizes together when the selection
 * changes.
 */
private fun Modifier.tabIndicatorOffset(offset: Pair<Dp, Dp>): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabIndicatorOffset"
        value = offset
    }
) {
    val currentWidth by animateDpAsState(
        targetValue = offset.first,
        animationSpec = tween(
            durationMillis = 250,
            easing = FastOutSlowInEasing
        ),
        label = "tab_indicator_width"
    )

    val currentOffset by animateDpAsState(
        targetValue = offset.second,
        animationSpec = tween(
            durationMillis = 250,
            easing = FastOutSlowInEasing
        ),
        label = "tab_indicator_offset"
    )
    // Pinning to BottomStart makes the offset count from the row's left edge rather than from the
    // centre, and puts the bar under the labels (the row measures the indicator at its full height).
    Modifier
        .fillMaxWidth()
        .wrapContentSize(align = Alignment.BottomStart)
        .offset(x = currentOffset)
        .width(currentWidth)
}
