// Stand-in for part of LiveKit's Compose components library (io.livekit.android.compose.*), which
// the registry does not serve: how a video track view fits its frame. Only what the app calls.
package io.livekit.android.compose.ui

enum class ScaleType {
    /** The whole frame is shown inside the view, with bars where the ratios differ. */
    FitInside,

    /** The view is filled and the frame cropped. */
    Fill,
}
