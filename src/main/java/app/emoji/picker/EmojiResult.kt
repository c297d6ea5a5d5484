/*
 * Passes a picked emoji between screens through ScreenResults under one shared tag.
 */
package app.emoji.picker

import app.results.ScreenResults
import com.belbero.model.emoji.Emoji

private const val EmojiResultTag = "EMOJI_RESULT_TAG"

suspend fun ScreenResults.getEmojiResult(): Emoji = awaitResult(EmojiResultTag)

fun ScreenResults.setEmojiResult(emoji: Emoji): Boolean =
    offerResult(EmojiResultTag, emoji)
