package aboutapp

/**
 * Stable identifier for About app items.
 */
enum class AboutAppItemType {
    /**
     * There is one entry per item built by createItems.
     */
    FEEDBACK,
    FRIENDS_CHAT,
    KNOWLEDGE_BASE,
    TERMS,
    PRIVACY
}
