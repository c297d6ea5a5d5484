/*
 * Touch handling for TextView text that turns presses on chosen spans into click and long-click
 * callbacks, passing the span and the text it covers. onTouchEvent finds the span under the finger
 * and remembers it on ACTION_DOWN, highlights it and posts a delayed long-press task. Moving off
 * that span cancels the task. ACTION_UP fires a click only if no long press fired and the finger
 * is still on the pressed span. Listeners and predicates are set through chained setters before
 * use, and all gesture state lives in the instance, so it tracks one gesture at a time.
 */
package app.richtext

import android.graphics.RectF
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * Кастомный LinkMovementMethod, обрабатывающий клики и long-клики
 * только на нужных спанах (по умолчанию LinkSpan2, MentionSpan2, ContactSpan, InlineCodeSpan, CodeBlockSpan).
 * Остальные спаны игнорируются.
 */
class LongPressLinkMovementMethod : LinkMovementMethod() {
    /**
     * Both listeners default to a no-op.
     */
    private var onClick: (Any, String) -> Unit = defaultClickAction
    private var onLongClick: (Any, String) -> Unit = defaultClickAction
    private var shouldDispatch: (Any) -> Boolean = isInteractiveSpan
    private var shouldHighlight: (Any) -> Boolean = isMentionSpan
    /**
     * Hash of the last TextView seen, used to detect a different view.
     */
    private var lastTextViewHash = 0
    private var pressedSpan: Any? = null
    private var highlightSpan: BackgroundColorSpan? = null
    private var longPressTriggered = false
    private var pendingLongPress: LongPressRunnable? = null
    /**
     * Reused on every event to avoid allocating a rect per touch.
     */
    private val touchArea = RectF()

    fun setOnClickListener(listener: (Any, String) -> Unit) = apply { onClick = listener }

    fun setOnLongClickListener(listener: (Any, String) -> Unit) = apply { onLongClick = listener }

    fun setShouldDispatch(predicate: (Any) -> Boolean) = apply { shouldDispatch = predicate }

    fun setShouldHighlight(predicate: (Any) -> Boolean) = apply { shouldHighlight = predicate }

    override fun onTouchEvent(textView: TextView, text: Spannable, event: MotionEvent): Boolean {
        // Clears autoLinkMask the first time each view is seen, so the view adds no autolinks of
        // its own to later text.
        if (lastTextViewHash != textView.hashCode()) {
            lastTextViewHash = textView.hashCode()
            textView.autoLinkMask = 0
        }

        val span = findSpanAt(textView, text, event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            pressedSpan = span
        }

        // True for the whole gesture once a span was under the initial press, because pressedSpan
        // is set only on ACTION_DOWN and cleared in resetState.
        val isTouching = pressedSpan != null

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (span != null) highlightSpan(textView, span, text)
                // The lambda captures the span found on ACTION_DOWN, so the long click reports
                // that span.
                if (isTouching) postLongPress(textView) { fireLongClick(textView, span, text) }
                isTouching
            }
            MotionEvent.ACTION_MOVE -> {
                // Leaving the pressed span cancels the pending long press. Returning to the span
                // later does not post it again.
                if (span !== pressedSpan) cancelLongPress(textView)
                // After a long press has fired, moves no longer restore the highlight.
                if (!longPressTriggered) {
                    if (span != null) highlightSpan(textView, span, text)
                    else clearHighlight(textView)
                }
                isTouching
            }
            MotionEvent.ACTION_UP -> {
                // A click needs the same span object under the finger on both down and up, and no
                // long press in between.
                val fireClick = !longPressTriggered && isTouching && span != null && span === pressedSpan
                if (fireClick) {
                    val clickedText = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString()
                    onClick(span!!, clickedText)
                }
                // Always resets, so the next gesture starts with no pressed span, no highlight and
                // no pending task.
                resetState(textView)
                // Returns true only when a click fired.
                fireClick
            }
            MotionEvent.ACTION_CANCEL -> {
                resetState(textView)
                false
            }
            else -> false
        }
    }

    private fun findSpanAt(textView: TextView, text: Spannable, event: MotionEvent): Any? {
        // Converts the touch point to layout coordinates by removing padding and adding scroll.
        val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
        val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY
        val layout = textView.layout
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x.toFloat())

        // Bounds of the touched line's text. Taps past the line ends map to the nearest offset
        // anyway, so the bounds check rejects them.
        touchArea.left = layout.getLineLeft(line)
        touchArea.top = layout.getLineTop(line).toFloat()
        touchArea.right = touchArea.left + layout.getLineWidth(line)
        touchArea.bottom = layout.getLineBottom(line).toFloat()

        if (!touchArea.contains(x.toFloat(), y.toFloat())) return null

        // Ищем только интересующие нас спаны
        for (candidate in text.getSpans(off, off, Any::class.java)) {
            // The first span at the offset that passes shouldDispatch wins, in the order getSpans
            // returns them.
            if (shouldDispatch(candidate)) {
                return candidate
            }
        }

        return null
    }

    private fun highlightSpan(textView: TextView, span: Any?, text: Spannable) {
        // Only one highlight exists at a time: a new one is added only after the previous one is
        // cleared, and only for spans that pass shouldHighlight.
        if (highlightSpan == null && span != null && shouldHighlight(span)) {
            highlightSpan = BackgroundColorSpan(textView.highlightColor)
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.setSpan(highlightSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            Selection.setSelection(text, start, end)
        }
    }

    private fun fireLongClick(view: TextView, span: Any?, text: Spannable) {
        // Set before the callback so the following ACTION_UP does not also fire a click.
        longPressTriggered = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        clearHighlight(view)
        span?.let { spanObj ->
            val spanText = text.subSequence(text.getSpanStart(spanObj), text.getSpanEnd(spanObj)).toString()
            onLongClick(spanObj, spanText)
        }
    }

    private fun postLongPress(view: View, action: () -> Unit) {
        pendingLongPress = LongPressRunnable(action).also {
            // Runs after the system long-press timeout unless cancelled first.
            view.postDelayed(it, ViewConfiguration.getLongPressTimeout().toLong())
        }
    }

    private fun cancelLongPress(view: TextView) {
        pendingLongPress?.let {
            view.removeCallbacks(it)
            pendingLongPress = null
        }
    }

    private fun resetState(view: TextView) {
        longPressTriggered = false
        pressedSpan = null
        clearHighlight(view)
        cancelLongPress(view)
    }

    private fun clearHighlight(textView: TextView) {
        // Removes the span from the view's current text rather than from the Spannable passed to
        // onTouchEvent. If that text is not Spannable, only the field is reset.
        if (highlightSpan != null) {
            (textView.text as? Spannable)?.let {
                it.removeSpan(highlightSpan)
                Selection.removeSelection(it)
            }
            highlightSpan = null
        }
    }

    /**
     * Kept as its own instance so removeCallbacks can remove exactly this task.
     */
    private class LongPressRunnable(private val action: () -> Unit) : Runnable {
        override fun run() = action()
    }
}
