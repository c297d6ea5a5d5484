package callui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.calls.layout.FocusLayout
import app.calls.layout.FullScreenLayout
import app.calls.layout.GridLayout
import call.room.LayoutMode
import call.room.ParticipantTile
import calls.components.views.LayoutTransitionScope

/**
 * The call's tiles in the chosen layout: the grid, a pinned tile over the others, or one tile full
 * screen. A tap in the grid pins that tile; in focus, a tap pins another one, full screen goes to
 * the speaker focus and back returns to the grid; back from full screen returns to the pinned
 * tile. Before the room connects (no layout yet) nothing is drawn.
 */
@Composable
fun ParticipantsLayout(
    layout: LayoutMode?,
    onLayout: (LayoutMode) -> Unit,
    tiles: List<ParticipantTile>,
    modifier: Modifier = Modifier,
) {
    if (layout == null) {
        Box(modifier)
        return
    }
    // The layouts' tiles share their elements across a change of layout (LayoutTransitionScope).
    LayoutTransitionScope(layout, modifier) { mode ->
        when (mode) {
            LayoutMode.GridLayout -> GridLayout(
                tiles,
                onSelect = { onLayout(LayoutMode.PinnedFocus(it)) },
            )
            is LayoutMode.PinnedFocus -> FocusLayout(
                mode.focused,
                tiles,
                onClick = { onLayout(LayoutMode.PinnedFocus(it)) },
                onFullScreen = { onLayout(LayoutMode.SpeakerFocus(it)) },
                onBack = { onLayout(LayoutMode.GridLayout) },
            )
            is LayoutMode.SpeakerFocus -> FullScreenLayout(
                mode.focused,
                onBack = { onLayout(LayoutMode.PinnedFocus(mode.focused)) },
            )
        }
    }
}
