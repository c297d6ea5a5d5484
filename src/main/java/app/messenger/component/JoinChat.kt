package app.messenger.component

/**
 * Вступает в чат.
 *
 * @property component родительский компонент
 * @property chatId идентификатор чата
 */
internal class JoinChat(
    private val component: CommonChatComponent,
    private val chatId: Long,
) {
    suspend fun run() {
        // Whatever joinChat returns is discarded, and run reports no outcome.
        component.chatMembersRepository().joinChat(chatId)
    }
}
