/*
 * Holds two chat rights; anyRights is true when either one is granted, unless the caller passes it
 * explicitly.
 */
package app.messenger.component

class ChatRights(
    val canEditRole: Boolean,
    val canKick: Boolean,
    val anyRights: Boolean = canEditRole || canKick,
)
