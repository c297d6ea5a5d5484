/*
 * Renders one participant tile as a grid cell. It builds one modifier chain for every tile kind:
 * item animation, a shared-element transition keyed by the tile id, a height read from the spacing
 * state, padding and a debounced selection click. It then passes that chain to the view that
 * matches the tile's kind.
 */
package app.calls.layout

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.modifiers.debouncedClickable
import calls.components.views.ItemTransitionScope
import call.room.ParticipantTile
import participant.ui.LocalParticipantScreenItem
import participant.ui.ParticipantScreenItem
import app.call.video.ParticipantCameraItem

/**
 * Bundles a tile with its selection callback and the grid's shared height state. The state is read
 * during composition, so a change in grid size recomposes the cell with the new height.
 */
internal class GridItemContent(
    private val tile: ParticipantTile,
    private val onSelect: (ParticipantTile) -> Unit,
    private val spacing: State<Dp>
) {
    @Composable
    fun LazyGridItemScope.renderItem() {
        ItemTransitionScope {
            // getSpacing unwraps the height to a raw float, and .dp turns it back into a Dp. Every
            // branch below reuses this chain, so all tile kinds share the same height, padding and
            // tap handling.
            val modifier = Modifier
                .animateItem()
                .sharedElement(tile.id)
                .height(spacing.getSpacing().dp)
                .padding(2.dp)
                .debouncedClickable(onClick = { onSelect(tile) })

            when (tile) {
                is ParticipantTile.CameraTile -> {
                    // Only camera tiles are made square. With matchHeightConstraintsFirst set, the
                    // width comes from the fixed height, so a cell 198 dp tall is also 198 dp
                    // wide.
                    ParticipantCameraItem(
                        participant = tile.participant,
                        userTask = tile.user,
                        modifier = modifier.aspectRatio(1f, true)
                    )
                }

                is ParticipantTile.ScreenTile -> {
                    ParticipantScreenItem(
                        participant = tile.participant,
                        userTask = tile.user,
                        modifier = modifier
                    )
                }

                is ParticipantTile.SelfTile -> {
                    // The self tile passes no participant or user data and is shown with enabled
                    // set to false. A tap still reaches onSelect through the shared modifier.
                    LocalParticipantScreenItem(
                        enabled = false,
                        modifier = modifier
                    )
                }
            }
        }
    }
}
