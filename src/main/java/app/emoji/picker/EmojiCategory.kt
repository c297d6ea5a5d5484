/*
 * Lists the emoji picker's tabs in display order, each titled by an emoji glyph and tied to a
 * string resource of space-separated emoji codes.
 */
package app.emoji.picker

enum class EmojiCategory(val title: String, val listRes: Int) {
    /**
     * -1 marks the two tabs whose emojis come from lists passed to the pager instead of a
     * resource.
     */
    HISTORY("\uD83D\uDD56", -1),
    CUSTOM("*️⃣", -1),
    PEOPLE("\uD83D\uDE03", EmojiListRes.people),
    ANIMALS("\uD83D\uDC3B", EmojiListRes.animals),
    FOOD("\uD83C\uDF54", EmojiListRes.food),
    ACTIVITY("\uD83C\uDFC0", EmojiListRes.activity),
    TRAVEL("\uD83D\uDE98", EmojiListRes.travel),
    OBJECTS("\uD83D\uDCA1", EmojiListRes.objects),
    SYMBOLS("\uD83D\uDC96", EmojiListRes.symbols),
    FLAGS("\uD83C\uDFF3", EmojiListRes.flags);

    companion object {
        fun visibleCategories(
            history: Boolean,
            custom: Boolean
        ): List<EmojiCategory> =
            buildList {
                // Keeps enum order and drops HISTORY or CUSTOM when its flag is false;
                // history=false, custom=true gives nine tabs starting at CUSTOM.
                EmojiCategory.entries.forEach {
                    when (it) {
                        CUSTOM -> if (custom) it else null
                        HISTORY -> if (history) it else null
                        else -> it
                    }?.let(this::add)
                }
            }
    }
}
