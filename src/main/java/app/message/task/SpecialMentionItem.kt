/*
 * Wraps a special mention as a mention item with a "special_"-prefixed id and the words it can be
 * found by. getAll hands out one shared list holding an item for each of the two mentions.
 */
package app.message.task

import android.content.Context
import app.R
import com.belbero.model.message.SpecialMention

class SpecialMentionItem(val specialMention: SpecialMention) : IdentifiedTask {

    private val mentionId = "special_${specialMention.mention}"

    override val id: String get() = mentionId

    /**
     * Each list mixes a fixed English word with localized strings, so a search can match either.
     */
    fun getSearchTerms(context: Context): List<String> {
        return when(specialMention) {
            SpecialMention.All -> listOf(
                "all",
                context.getString(R.string.mention_group_all),
                context.getString(R.string.mention_special_all)
            )
            SpecialMention.Here -> listOf(
                "here",
                context.getString(R.string.mention_special_here)
            )
        }
    }

    companion object {
        /**
         * Built once, so every getAll call returns the same instances.
         */
        private val ALL_ITEMS = listOf(
            SpecialMentionItem(SpecialMention.All),
            SpecialMentionItem(SpecialMention.Here)
        )

        fun getAll(): List<SpecialMentionItem> = ALL_ITEMS
    }
}
