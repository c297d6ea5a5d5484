package app.markup

import app.R

/**
 * Colours of the markup spans: code blocks, inline code, mentions (others' and the current
 * user's) and quotes.
 */
internal object ColorRes {
    val CODE_BLOCK_BACKGROUND: Int = R.color.markup_code_block_background
    val CODE_BLOCK_STROKE: Int = R.color.markup_code_block_stroke
    val INLINE_CODE_BACKGROUND: Int = R.color.markup_inline_code_background
    val INLINE_CODE_STROKE: Int = R.color.markup_inline_code_stroke
    val MENTION_TEXT: Int = R.color.markup_mention_text
    val MENTION_BACKGROUND: Int = R.color.markup_mention_background
    val mentionTextColor: Int = R.color.markup_mention_text
    val mentionBackground: Int = R.color.markup_mention_background
    val currentUserTextColor: Int = R.color.markup_mention_self_text
    val currentUserBackground: Int = R.color.markup_mention_self_background
    val quoteBackground: Int = R.color.markup_quote_background
    val quoteLine: Int = R.color.markup_quote_line
}

/**
 * Drawables of the markup spans.
 */
internal object DrawableRes {
    val quote: Int = R.drawable.ic_markup_quote
}
