/*
 * Sealed key for a message; keyId is null unless an implementation overrides it.
 */
package app.message.task

public sealed interface MessageKey {

    public val keyId: Long?
        get() = null
}
