/*
 * A message button is either a URL link or a lockable named action, and each carries its label and
 * the id of its message.
 */
package app.message.buttons

sealed interface MessageButton {
    val text: String

    data class LinkButton(
        val url: String,
        override val text: String,
        val messageId: Long
    ) : MessageButton

    data class ActionButton(
        val action: String,
        val isLocked: Boolean,
        override val text: String,
        val messageId: Long
    ) : MessageButton
}
