/*
 * Shows a string with markup spans in Compose by hosting an AppCompatTextView inside AndroidView.
 * MarkupText merges the style arguments into one TextStyle and passes it, with typeface, weight,
 * overflow and line limits, to both the factory and update paths. Both paths end in the shared
 * apply function, so a new view and a recomposed one are set up the same way. apply runs the
 * caller's viewConfig first, sets text built by applyMarkup, then maps size, color, typeface,
 * spacing, decoration, alignment, line height, overflow and line limits onto the view. Decoration
 * flags and ellipsize are reset on each pass, so a reused view keeps none from an earlier pass.
 */
package app.markup

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.widget.TextView
import androidx.annotation.FontRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import com.belbero.model.message.MarkupEntry

/**
 * The typeface default loads fontStyle through ResourcesCompat.getFont and falls back to
 * Typeface.DEFAULT when fontStyle is null or no font is returned. fontWeight and typeface stay
 * outside mergedStyle and reach the view only through apply's typeface step.
 */
@Composable
fun MarkupText(
    text: String,
    markup: List<MarkupEntry>,
    currentUserId: Long,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    color: Color = textStyle.color,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight = FontWeight.Normal,
    @FontRes fontStyle: Int? = null,
    typeface: Typeface = fontStyle?.let { ResourcesCompat.getFont(LocalContext.current, it) } ?: Typeface.DEFAULT,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration = TextDecoration.None,
    textAlign: TextAlign = TextAlign.Start,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    viewConfig: (TextView.() -> Unit)? = null,
) {
    // Each argument replaces the matching field of textStyle even at its default. For example, a
    // textStyle fontSize of 16.sp becomes Unspecified unless fontSize is passed, and apply then
    // leaves the view's text size as it was.
    val mergedStyle = textStyle.copy(
        color = color,
        fontSize = fontSize,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
    )

    // factory builds the view once, and update reapplies the same captured values when they
    // change, so both must take the same arguments.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            createTextView(
                context,
                viewConfig,
                text,
                mergedStyle,
                typeface,
                fontWeight,
                overflow,
                maxLines,
                minLines,
                markup,
                currentUserId,
            )
        },
        update = { textView ->
            updateTextView(
                textView,
                viewConfig,
                text,
                mergedStyle,
                typeface,
                fontWeight,
                overflow,
                maxLines,
                minLines,
                markup,
                currentUserId,
            )
        }
    )
}

/**
 * Builds a fresh view and configures it fully before AndroidView attaches it.
 */
private fun createTextView(
    context: Context,
    viewConfig: (TextView.() -> Unit)?,
    text: String,
    textStyle: TextStyle,
    typeface: Typeface,
    fontWeight: FontWeight,
    overflow: TextOverflow,
    maxLines: Int,
    minLines: Int,
    markup: List<MarkupEntry>,
    currentUserId: Long,
): AppCompatTextView {
    val view = AppCompatTextView(context)
    apply(
        view,
        viewConfig,
        text,
        textStyle,
        typeface,
        fontWeight,
        overflow,
        maxLines,
        minLines,
        markup,
        currentUserId,
    )
    return view
}

/**
 * Reconfigures the existing view in place. Nothing is cleared beforehand, so each setting in apply
 * must overwrite or reset its own state.
 */
private fun updateTextView(
    view: AppCompatTextView,
    viewConfig: (TextView.() -> Unit)?,
    text: String,
    textStyle: TextStyle,
    typeface: Typeface,
    fontWeight: FontWeight,
    overflow: TextOverflow,
    maxLines: Int,
    minLines: Int,
    markup: List<MarkupEntry>,
    currentUserId: Long,
) {
    apply(
        textView = view,
        viewConfig = viewConfig,
        text = text,
        textStyle = textStyle,
        typeface = typeface,
        fontWeight = fontWeight,
        overflow = overflow,
        maxLines = maxLines,
        minLines = minLines,
        markup = markup,
        currentUserId = currentUserId,
    )
}

/**
 * The order of steps matters. viewConfig comes first so the later steps override it, and text size
 * is set before letter spacing because that conversion divides by the view's current text size.
 */
private fun apply(
    textView: AppCompatTextView,
    viewConfig: (TextView.() -> Unit)?,
    text: String,
    textStyle: TextStyle,
    typeface: Typeface,
    fontWeight: FontWeight,
    overflow: TextOverflow,
    maxLines: Int,
    minLines: Int,
    markup: List<MarkupEntry>,
    currentUserId: Long,
) {
    // Anything viewConfig sets for text, color, typeface, alignment, ellipsize or line limits is
    // overwritten by the steps below.
    viewConfig?.invoke(textView)

    val spannable = SpannableStringBuilder(text)
    // applyMarkup gets the view's paint as it stands before the size and typeface below are set.
    spannable.applyMarkup(
        context = textView.context,
        paint = textView.paint,
        markup = markup,
        currentUserId = currentUserId,
    )
    textView.text = spannable

    // Em-based sizes cannot be applied directly to the view
    if (textStyle.fontSize.isSpecified && !textStyle.fontSize.isEm) {
        // TextView.setTextSize(float) reads the value as sp, which matches a specified, non-em
        // TextUnit.
        textView.textSize = textStyle.fontSize.value
    }
    textView.setTextColor(textStyle.color.toArgb())
    // On API 28 and up, the exact weight and italic flag are kept. Older versions only know bold
    // or normal, so W600 and heavier become BOLD and W500 becomes NORMAL.
    textView.typeface = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        Typeface.create(typeface, fontWeight.weight, typeface.isItalic)
    } else {
        Typeface.create(typeface, if (fontWeight >= FontWeight.W600) Typeface.BOLD else Typeface.NORMAL)
    }
    if (textStyle.letterSpacing.isSpecified && !textStyle.letterSpacing.isEm) {
        // TextView letter spacing is in ems, so the sp value is converted to pixels and divided by
        // the text size in pixels. For example, 2.sp at density 2 is 4px, and with a 32px text
        // size that gives 0.125.
        textView.letterSpacing = android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            textStyle.letterSpacing.value,
            textView.context.resources.displayMetrics,
        ) / textView.textSize
    }

    // Decoration flags are cleared first, then set for each decoration the style contains.
    textView.paintFlags = textView.paintFlags and
        (android.graphics.Paint.UNDERLINE_TEXT_FLAG or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG).inv()
    // TextStyle.textDecoration is nullable, and null is treated as no decoration.
    val decoration = textStyle.textDecoration ?: TextDecoration.None
    if (decoration.contains(TextDecoration.Underline)) {
        textView.paintFlags = textView.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
    }
    if (decoration.contains(TextDecoration.LineThrough)) {
        textView.paintFlags = textView.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
    }
    when (textStyle.textAlign) {
        // Start and End follow the layout direction. Left and Right use absolute gravity, which
        // ignores direction.
        TextAlign.Start -> textView.textAlignment = android.view.View.TEXT_ALIGNMENT_VIEW_START
        TextAlign.End -> textView.textAlignment = android.view.View.TEXT_ALIGNMENT_VIEW_END
        TextAlign.Left -> {
            textView.textAlignment = android.view.View.TEXT_ALIGNMENT_GRAVITY
            // Only the horizontal bits of gravity are replaced, and the vertical gravity is kept.
            textView.gravity = (textView.gravity and android.view.Gravity.VERTICAL_GRAVITY_MASK) or android.view.Gravity.LEFT
        }
        TextAlign.Right -> {
            textView.textAlignment = android.view.View.TEXT_ALIGNMENT_GRAVITY
            textView.gravity = (textView.gravity and android.view.Gravity.VERTICAL_GRAVITY_MASK) or android.view.Gravity.RIGHT
        }
        TextAlign.Center -> textView.textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
    }
    if (textStyle.lineHeight.isSpecified && !textStyle.lineHeight.isEm) {
        // The sp value is converted to pixels with the user's font scale applied.
        textView.setLineHeight(
            android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_SP,
                textStyle.lineHeight.value,
                textView.context.resources.displayMetrics,
            ).toInt()
        )
    }
    // Clip and Visible clear any ellipsize set on an earlier pass.
    when (overflow) {
        // Ellipsis truncates at the end of the last visible line.
        TextOverflow.Ellipsis -> {
            textView.ellipsize = android.text.TextUtils.TruncateAt.END
        }
        TextOverflow.Clip, TextOverflow.Visible -> {
            textView.ellipsize = null
        }
    }
    // setSingleLine changes the view's line limits itself, so maxLines and minLines are set after
    // it to keep the requested values. Only maxLines of 1 enables single-line mode.
    textView.isSingleLine = maxLines == 1
    textView.maxLines = maxLines
    textView.minLines = minLines
}
