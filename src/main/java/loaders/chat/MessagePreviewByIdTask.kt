/*
 * A message preview task keyed by a message id.
 */
package loaders.chat

class MessagePreviewByIdTask(val id: Long) : MessagePreviewTask()
