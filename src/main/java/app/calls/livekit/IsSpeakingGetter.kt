/*
 * Reads whether the wrapped participant is currently speaking, on each get call.
 */
package app.calls.livekit

import io.livekit.android.room.participant.Participant

class IsSpeakingGetter(private val participant: Participant) {
    fun get() = participant.isSpeaking
}
