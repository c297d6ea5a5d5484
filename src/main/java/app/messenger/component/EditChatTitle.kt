package app.messenger.component

import actions2.EmptyAction
import actions2.NoOpAction
import actions2.UiAction
import com.belbero.model.chat.ChatData
import com.belbero.model.chat.ChatRequest
import datapoint.Result

/**
 * Сохраняет новое название чата через `editChat`.
 *
 * @property title новое название
 * @property component родительский компонент (доступ к репозиториям и [CommonChatComponent.tagsFlow])
 * @property chatId идентификатор чата
 */
internal class EditChatTitle(
    private val title: String,
    private val component: CommonChatComponent,
    private val chatId: Long,
) {
    /**
     * Отправляет patch `name`. При ошибке публикует [CommonChatComponent.tagsFlow]
     * с текстом ошибки из `apiErrors` и возвращает [NoOpAction]; иначе [EmptyAction].
     */
    suspend fun run(): UiAction {
        val request = ChatRequest(
            data = ChatData(
                name = title,
            ),
        )
        val result = component.chatRepository().editChat(chatId, request)
        // Only Result.Error counts as failure, and every other result yields EmptyAction.
        return when (result) {
            is Result.Error -> {
                // Only the error for field chat.name is shown. With no such error the flow becomes
                // null, clearing any earlier text.
                component.tagsFlow().value =
                    result.apiErrors.find { it.key == "chat.name" }?.message
                NoOpAction
            }

            else -> EmptyAction
        }
    }
}
