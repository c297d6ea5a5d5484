/*
 * Extension helpers that turn a MessageTask into edit or reply keys and classify a MessageKey by
 * its concrete type.
 */
package app.message.task

import com.belbero.model.user.User
import loaders.chat.LoadTask
import loaders.chat.UserTask

public fun MessageTask.toEditTask(): EditMessageTask = EditMessageTask(message)

public fun MessageTask.toScheduledTask(): ReplyMessage {

    return ReplyMessage(message.id).apply {
        setData(message)

        // Copies the author only if it is already loaded, into a fresh UserTask, so the reply has
        // its own loader.
        val user = userTask.takeIf { it.hasData() }?.currentValue
        val userLoader: LoadTask<User> = UserTask(userTask.userId)
        if (user != null) userLoader.setData(user)

        state.complete(userLoader as UserTask)
    }
}

/**
 * Returns false for a null key.
 */
public fun MessageKey?.isEditMessage(): Boolean = this is EditMessageTask

public fun MessageKey?.isScheduledMessage(): Boolean = this is ReplyDraft
