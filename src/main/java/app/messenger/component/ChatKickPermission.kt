/*
 * Holds one read-only flag telling whether kicking is allowed.
 */
package app.messenger.component

class ChatKickPermission(
    @JvmField val canKick: Boolean
)
