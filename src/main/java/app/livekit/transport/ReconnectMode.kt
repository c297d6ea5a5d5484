package app.livekit.transport

/**
 * Ways in which a reconnect can be carried out.
 */
enum class ReconnectMode {
    /**
     * Only the FORCE_ modes name a reconnect kind explicitly.
     */
    DEFAULT,
    FORCE_SOFT_RECONNECT,
    FORCE_FULL_RECONNECT,
}
