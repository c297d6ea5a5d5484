// Stand-in for part of LiveKit's Compose components library (io.livekit.android.compose.*), which
// the registry does not serve: the composition local that hands the call's Room (from the
// livekit-android SDK stand-in) down the call screens. Only what the app calls.
package io.livekit.android.compose.local

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import io.livekit.android.room.Room

/** The Room of the call being shown; read outside a provider it fails, as there is no call. */
val RoomLocal: ProvidableCompositionLocal<Room> =
    compositionLocalOf { throw IllegalStateException("No Room provided for this composition") }
