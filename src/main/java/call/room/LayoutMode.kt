/*
 * A call is shown either as a grid of tiles or as a layout focused on one tile, which has a pinned
 * variant and a speaker variant.
 */
package call.room

sealed interface LayoutMode {
    data object GridLayout : LayoutMode {
        override fun toString(): String = "Grid"
    }

    /**
     * Both focus variants expose the focused tile, so callers can read it without telling them
     * apart.
     */
    sealed interface FocusLayout : LayoutMode {
        val focused: ParticipantTile
    }

    class PinnedFocus(override val focused: ParticipantTile) : FocusLayout
    class SpeakerFocus(override val focused: ParticipantTile) : FocusLayout
}
