package app.chats.direct

/**
 * Base interface for all list content entries.
 */
sealed interface ListEntry {

    /**
     * Returns the stable key of the entry.
     */
    val key: String

    /**
     * Returns the content type of the entry.
     */
    fun getContentType(): String
}
