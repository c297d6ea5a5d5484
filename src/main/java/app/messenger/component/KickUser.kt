package app.messenger.component

/**
 * Исключает участника из чата.
 *
 * @property component родительский компонент
 * @property chatId идентификатор чата
 * @property userId идентификатор исключаемого пользователя
 */
internal class KickUser(
    private val component: CommonChatComponent,
    private val chatId: Long,
    private val userId: Long,
) {
    suspend fun run() {
        // Whatever kickMember returns is discarded, and run reports no outcome.
        component.chatMembersRepository().kickMember(chatId, userId)
    }
}
