/*
 * Names the five lifecycle states a connection can report.
 */
package app.livekit.transport

/**
 * Connection lifecycle states.
 */
enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    RECONNECTING,
    RESUMING,
}
