package discussions.repository

// Adds or replaces the chat's entry in the folder state map.
internal class ToggleFolderCollector(
    private val chatId: Long,
    private val enabled: Boolean,
) {
    /**
     * Returns a new map, and an existing chatId entry is overwritten.
     */
    suspend operator fun invoke(
        newChatState: Map<Long, Boolean>
    ): Map<Long, Boolean> = newChatState + Pair(chatId, enabled)
}
