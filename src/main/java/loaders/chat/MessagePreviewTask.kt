/*
 * Abstract base for LoadTasks that carry a MessagePreview; subclasses decide how each is keyed.
 */
package loaders.chat

import com.belbero.model.message.MessagePreview

abstract class MessagePreviewTask : LoadTask<MessagePreview>()
