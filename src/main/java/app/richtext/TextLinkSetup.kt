/*
 * Default listeners and span predicates, plus a TextView extension that installs a configured
 * LongPressLinkMovementMethod.
 */
package app.richtext

import android.widget.TextView
import app.markup.ContactSpan
import app.markup.CodeBlockSpan
import app.markup.InlineCodeSpan
import app.markup.LinkSpan2
import app.markup.MentionSpan2

val defaultClickAction: (Any, String) -> Unit = { _, _ -> }
/**
 * Spans that receive touches: links, mentions, contacts, inline code and code blocks.
 */
val isInteractiveSpan: (Any) -> Boolean = { span ->
    span is LinkSpan2 || span is MentionSpan2 || span is ContactSpan ||
    span is InlineCodeSpan || span is CodeBlockSpan
}
/**
 * Matches only LinkSpan2, so by default only links get a press highlight.
 */
val isMentionSpan: (Any) -> Boolean = { span ->
    span is LinkSpan2
}

/**
 * Применяет LongPressLinkMovementMethod к TextView и устанавливает только нужные обработчики.
 * По умолчанию игнорирует все спаны, кроме LinkSpan2, MentionSpan2, ContactSpan, InlineCodeSpan, CodeBlockSpan.
 */
fun TextView.applyLinkMovement(
    onClick: (Any, String) -> Unit = defaultClickAction,
    onLongClick: (Any, String) -> Unit = defaultClickAction,
    shouldDispatch: (Any) -> Boolean = isInteractiveSpan,
    shouldHighlightSpan: (Any) -> Boolean = isMentionSpan,
): LongPressLinkMovementMethod {
    val movementMethod = LongPressLinkMovementMethod()
        .setOnClickListener(onClick)
        .setOnLongClickListener(onLongClick)
        .setShouldDispatch(shouldDispatch)
        .setShouldHighlight(shouldHighlightSpan)

    // Assigning a movement method can make the TextView clickable and focusable. The flags are
    // therefore turned off afterwards, which leaves touches to the movement method. Swapping this
    // order would undo them.
    this.movementMethod = movementMethod
    isClickable = false
    isLongClickable = false
    isFocusable = false

    // Returned so callers can keep the configured instance.
    return movementMethod
}
