/*
 * Pairs a message id with its ordered reactions list.
 */
package app.reactions

data class ReactionsData(val messageId: Long, val reactions: List<Reaction>)
