// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. End-to-end encryption's options: the
// app passes none. Only what the app calls.
package io.livekit.android.e2ee

class E2EEOptions
