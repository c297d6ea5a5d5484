/*
 * Enumerates two sync categories: chats together with users, and messages.
 */
package app.sync

public enum class SyncType {
    CHATS_USERS,
    MESSAGES
}
