package app.livekit.transport

import io.livekit.android.room.PeerConnectionTransport
import kotlinx.coroutines.CoroutineScope

/**
 * Close-safe wrapper for deferred RTC work: once the peer connection transport
 * has been closed the body is skipped and null is returned; otherwise the
 * body's result is returned.
 */
internal suspend fun RtcLaunchBlock(
    scope: CoroutineScope,
    peerTransport: PeerConnectionTransport,
    block: suspend CoroutineScope.() -> Any?
): Any? {
    // The check runs once before the body starts. A true result skips the body and returns null.
    if (peerTransport.s()) return null
    return block(scope)
}
