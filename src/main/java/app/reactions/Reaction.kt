/*
 * Holds one displayed reaction: its emoji, count, and whether the current user chose it.
 */
package app.reactions

import com.belbero.model.emoji.Emoji

data class Reaction(val emoji: Emoji, val count: Int, val hasUserReaction: Boolean)
