/*
 * Fills message tasks with messages from a Koin-provided repository: every task id is requested at
 * once, and each task receives the message with its own id.
 */
package app.chat.loading

import app.repository.MessageRepository
import loaders.chat.MessageTask
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

suspend fun TaskMessageLoader.loadTaskMessages(tasks: List<MessageTask>) {
    fillTaskMessages(tasks)
}

private fun resolveMessageRepository(
    lazyRepository: Lazy<MessageRepository>,
): MessageRepository = lazyRepository.value

private suspend fun TaskMessageLoader.fillTaskMessages(tasks: List<MessageTask>) {
    if (tasks.isEmpty()) return

    val requestedMessageIds = tasks.map { task -> task.id }

    // Uses the component's own scope when it has one, otherwise the Koin root scope.
    val messageRepository = resolveMessageRepository(lazy(KoinPlatformTools.defaultLazyMode(), {
        val koinScope =
            if (this is KoinScopeComponent) this.scope else this.getKoin().scopeRegistry.rootScope
        koinScope.get<MessageRepository>()
    }))

    // Each emitted list is applied in turn, so later lists overwrite earlier data; tasks with no
    // matching message are left as they were.
    messageRepository.observeMessages(requestedMessageIds).collect { messages ->
        tasks.forEach { task ->
            val data = messages.find { message -> message.id == task.id }
            if (data != null) task.setData(data)
        }
    }
}
