/*
 * Draws a call screen with one participant's tile filling the upper area and the remaining tiles
 * in a horizontally scrolling strip of square thumbnails below it. Both parts pick the composable
 * from the tile's variant (camera, screen share or self) and tag it with sharedElement keyed by
 * the tile id, so a participant's tile keeps the same key on top or in the strip. Tapping the
 * large tile calls onFullScreen, tapping a thumbnail calls onClick with that tile, and system back
 * calls onBack while the layout is composed.
 */
package app.calls.layout

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.modifiers.debouncedClickable
import app.call.video.ParticipantCameraItem
import calls.components.views.ItemTransitionScope
import call.room.ParticipantTile
import participant.ui.LocalParticipantScreenItem
import participant.ui.ParticipantScreenItem

/**
 * Layout mode for a selected participant: the focused tile on top, the other tiles in a row below.
 * */
@Composable
fun FocusLayout(
    focused: ParticipantTile,
    participantItems: List<ParticipantTile>,
    onClick: (ParticipantTile) -> Unit,
    onFullScreen: (ParticipantTile) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row shows every tile except the focused one. minus drops only the first element equal to
    // focused, and this is recomputed when participantItems or focused changes.
    val items by remember(participantItems, focused) {
        // participantItems is a plain list rather than state, so the derived value is computed
        // once per key set and reused across recompositions until a new list or focused tile
        // arrives.
        derivedStateOf {
            participantItems
                .minus(focused)
        }
    }
    // Enabled unconditionally, so back always goes to onBack while this layout is shown, ahead of
    // handlers composed before it.
    BackHandler(true, onBack)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ItemTransitionScope {
            // weight(1f) gives the large tile all Column height left after the fixed 152dp strip;
            // for example, an 800dp column leaves 648dp, including the tile's 4dp top padding.
            val tileModifier = Modifier
                .sharedElement(focused.id)
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 4.dp)
                .padding(top = 4.dp)
                .debouncedClickable {
                    // Clicking the large tile reports it through onFullScreen, not onClick.
                    onFullScreen(focused)
                }
            // Camera and screen tiles pass the participant and its user to their renderer; the
            // self tile needs neither.
            when (focused) {
                is ParticipantTile.CameraTile ->
                    ParticipantCameraItem(
                        participant = focused.participant,
                        userTask = focused.user,
                        modifier = tileModifier,
                    )

                is ParticipantTile.ScreenTile -> {
                    ParticipantScreenItem(
                        participant = focused.participant,
                        userTask = focused.user,
                        modifier = tileModifier,
                    )
                }

                is ParticipantTile.SelfTile -> {
                    // The large tile uses enabled = false; thumbnails pass true.
                    LocalParticipantScreenItem(
                        enabled = false,
                        modifier = tileModifier
                    )
                }
            }
        }
        // The fixed height with 4dp vertical content padding leaves 144dp for thumbnails; the 2dp
        // horizontal content padding plus each item's 2dp side padding gives 4dp at both ends and
        // between neighbours.
        LazyRow(
            modifier = Modifier
                .height(152.dp),
            contentPadding = PaddingValues(
                horizontal = 2.dp,
                vertical = 4.dp
            ),
        ) {
            // Keying by id keeps each thumbnail's identity when the list changes, which
            // animateItem relies on; ids must be unique in the list because LazyRow rejects
            // duplicate keys.
            items(
                items,
                key = { it.id },
            ) { participantItem ->
                ItemTransitionScope {
                    // The thumbnail uses the same sharedElement key as the large tile would for
                    // that participant.
                    val emptyModifier = Modifier
                        .sharedElement(participantItem.id)
                        .animateItem()
                        .padding(horizontal = 2.dp)
                        .aspectRatio(1f)
                        .fillMaxHeight()
                        .debouncedClickable {
                            // Reports the tapped thumbnail; the focused tile is not in this list,
                            // so it never comes through here.
                            onClick(participantItem)
                        }
                    when (participantItem) {
                        is ParticipantTile.CameraTile -> ParticipantCameraItem(
                            participant = participantItem.participant,
                            userTask = participantItem.user,
                            modifier = emptyModifier,
                        )

                        is ParticipantTile.ScreenTile -> ParticipantScreenItem(
                            participant = participantItem.participant,
                            userTask = participantItem.user,
                            modifier = emptyModifier
                        )

                        is ParticipantTile.SelfTile -> LocalParticipantScreenItem(
                            enabled = true,
                            modifier = emptyModifier
                        )
                    }
                }
            }
        }
    }
}
