/*
 * Each tile in a call is a camera, screen or self tile. Each one pairs a LiveKit participant with
 * a UserTask and exposes a string id built from both.
 */
package call.room

import app.calls.utils.participantUserId
import io.livekit.android.room.participant.Participant
import loaders.chat.UserTask

sealed interface ParticipantTile {
    val id: String
    val user: UserTask
    val participant: Participant

    class CameraTile(
        override val participant: Participant,
        override val user: UserTask,
    ) : ParticipantTile {
        /**
         * The getter rebuilds the id on every read from the participant's user id plus a kind
         * suffix. For example, user 42 yields 42_camera and 42_screen, so one participant's two
         * tiles never share an id.
         */
        override val id: String
            get() = "${participant.participantUserId()}_camera"
    }

    class ScreenTile(
        override val participant: Participant,
        override val user: UserTask,
    ) : ParticipantTile {
        override val id: String
            get() = "${participant.participantUserId()}_screen"
    }

    class SelfTile(
        override val participant: Participant,
        override val user: UserTask,
    ) : ParticipantTile {
        override val id: String
            get() = "${participant.participantUserId()}_self"
    }
}
