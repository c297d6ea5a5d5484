package app.messenger.component

/**
 * Исключает тег целиком из чата.
 *
 * @property component родительский компонент
 * @property chatId идентификатор чата
 * @property tagId идентификатор тега
 */
internal class KickGroupTag(
    private val component: CommonChatComponent,
    private val chatId: Long,
    private val tagId: Long,
) {
    suspend fun run() {
        // Removes the whole tag in one call. The returned value is discarded.
        component.chatMembersRepository().kickGroupTag(chatId, tagId)
    }
}
