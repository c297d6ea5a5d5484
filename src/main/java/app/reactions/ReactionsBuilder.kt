/*
 * Turns a message's raw reactions into one entry per reaction name. Each entry gets a count, a
 * flag for the given user and a custom or system emoji. Entries are sorted by emoji code, with
 * system before custom on ties.
 */
package app.reactions

import com.belbero.model.emoji.CustomEmoji
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.Reaction as MessageReaction
import com.belbero.model.message.Message

fun buildReactions(userId: Long, message: Message, customEmojis: Set<CustomEmoji>): ReactionsData {
    val messageId = message.id
    val reactions = message.reactions

    val reactions2 = reactions.groupBy(MessageReaction::name).map { (name, items) ->
        val count = items.size
        // True when any reaction in this group belongs to the given user.
        val hasUserReaction = items.any { it.userId == userId }

        // A custom emoji matched by name wins; otherwise the code of the group's first reaction
        // builds a system emoji.
        val emoji = customEmojis.firstOrNull { it.name == name }?.let { Emoji.Custom(it.url, it.name, it.code) }
            ?: Emoji.System(name, items.first().code)

        Reaction(emoji, count, hasUserReaction)
    }.sortedWith(byCode.thenComparing(Comparator { r1, r2 ->
        // System emojis before custom ones when codes are equal
        compareValues(r2.emoji !is Emoji.Custom, r1.emoji !is Emoji.Custom)
    }))

    return ReactionsData(messageId, reactions2)
}

// Descending by emoji code
private val byCode = Comparator<Reaction> { r1, r2 -> compareValues(r2?.emoji?.code, r1?.emoji?.code) }
