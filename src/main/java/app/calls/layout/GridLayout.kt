/*
 * Lays participant tiles out in a vertical lazy grid whose column count, vertical arrangement and
 * tile height depend on how many tiles there are. The grid writes its own measured size into a
 * state that feeds the tile-height calculation. That height state goes to every GridItemContent,
 * so resizing the grid updates each cell. More than two tiles give two top-aligned columns;
 * otherwise one centered column is used, and non-camera tiles fill the rest of their row.
 */
package app.calls.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import call.room.ParticipantTile

@Composable
fun GridLayout(
    participantItems: List<ParticipantTile>,
    onSelect: (ParticipantTile) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Starts at zero and is filled in only after the first layout pass by onSizeChanged, so the
    // first frame computes heights from a 0 by 0 size.
    val size = remember { mutableStateOf(DpSize(0.dp, 0.dp)) }
    val columns = remember(participantItems) { derivedStateOf { participantItems.fixedColumns() } }
    val flingBehavior = remember(participantItems) { derivedStateOf { participantItems.gridFlingBehavior() } }
    // Tile height: half of one side of the grid minus the padding, capped by the other side
    val gridItemSpacing = remember(participantItems, size.value) {
        derivedStateOf {
            val gridSize = size.value
            // Example: with three tiles and a 400 by 900 dp grid, min(450 - 2, 400) gives 400 dp.
            // With two tiles on the same grid, min(200 - 2, 900) gives 198 dp.
            if (participantItems.size > 2)
                minOf(gridSize.height / 2f - 2.dp, gridSize.width)
            else
                minOf(gridSize.width / 2f - 2.dp, gridSize.height)
        }
    }

    LazyVerticalGrid(
        columns = columns.value,
        modifier = modifier
            .onSizeChanged { layoutSize ->
                size.value = DpSize(with(density) { layoutSize.width.toDp() }, with(density) { layoutSize.height.toDp() })
            },
        contentPadding = PaddingValues(2.dp),
        verticalArrangement = flingBehavior.value,
        content = {
            items(
                items = participantItems,
                key = { item -> item.id },
                span = { item -> participantSpan(item) }
            ) { item ->
                GridItemContent(item, onSelect, gridItemSpacing).apply { renderItem() }
            }
        }
    )
}

private fun List<ParticipantTile>.fixedColumns() =
    if (size > 2) GridCells.Fixed(2) else GridCells.Fixed(1)

private fun List<ParticipantTile>.gridFlingBehavior() =
    if (size > 2) Arrangement.Top else Arrangement.Center

/**
 * Returns the raw float of the Dp held in the state. Reading the state makes the caller recompose
 * when it changes.
 */
fun State<Dp>.getSpacing() = this.value.value

/**
 * maxCurrentLineSpan is the number of cells left in the current row. A screen or self tile at the
 * start of a row spans both columns, but after a camera tile in a two-column grid it takes only
 * the one remaining cell.
 */
private fun LazyGridItemSpanScope.participantSpan(participant: ParticipantTile): GridItemSpan {
    return when(participant) {
        is ParticipantTile.CameraTile -> GridItemSpan(1)
        is ParticipantTile.ScreenTile -> GridItemSpan(maxCurrentLineSpan)
        is ParticipantTile.SelfTile -> GridItemSpan(maxCurrentLineSpan)
    }
}
