// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. What screen sharing is started with.
// Only what the app calls.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
