/*
 * Message text paired with its markup entries; createEmpty gives blank text and no entries.
 */
package app.message.task

import com.belbero.model.message.MarkupEntry

public data class MarkupContent(
    val content: String,
    val markup: List<MarkupEntry>
) {

    public companion object {

        public fun createEmpty(): MarkupContent = MarkupContent(content = "", markup = emptyList())
    }
}
