package com.belbero.model.search

/**
 * Defines the type of search performed.
 */
public enum class SearchType {

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    ALL,
    MESSAGE,
    CHAT,
    USER,

    /**
     * Searches for chats where a message could be forwarded to.
     */
    FORWARD_CHAT
}
