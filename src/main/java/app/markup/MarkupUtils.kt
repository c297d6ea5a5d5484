package app.markup

import com.belbero.model.message.MarkupStyle

internal object MarkupUtils {

    /**
     * Whether the span's style is one that formats whole lines (quote, lists, code block).
     */
    fun isSpanEnabled(span: MarkupSpan): Boolean = when (span.style) {
        MarkupStyle.QUOTE, MarkupStyle.NUMBERED_LIST, MarkupStyle.BULLET_LIST, MarkupStyle.CODE_BLOCK -> true
        else -> false
    }
}
