package app.markup

/**
 * An inline style span (bold, italic, underline, strikethrough, inline code): two spans of one
 * style that meet are joined into one by the rich input.
 */
interface MergeableSpan : MarkupSpan
