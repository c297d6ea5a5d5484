package app.phone

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import androidx.annotation.StringRes
import textformat.TextBuffer
import charrules.CharRuleTable

private val rusPhoneWithSeven = TextBuffer.of(CharRuleTable.RUS_PHONE_NUMBER)

/**
 * Same rules as rusPhoneWithSeven, with the first two rules replaced by a single rule for '8'.
 */
private val rusPhoneWithEight =
    TextBuffer.of(arrayOf(CharRuleTable.ruleOf('8')) + CharRuleTable.RUS_PHONE_NUMBER.drop(2))

/**
 * Inserts [string] into this buffer, returns the resulting text and
 * clears the buffer.
 * */
fun TextBuffer.formatWith(string: String): String {
    append(string)
    val result = toString()
    // The buffer is a shared top-level instance, so it must be cleared or the next call would
    // append to the previous number.
    clear()
    return result
}

fun CharSequence.highlightSubstring(context: Context, substring: String?): CharSequence {
    // A null or blank substring returns the text as an immutable copy with no colour spans.
    if (substring.isNullOrBlank()) return SpannedString(this)
    // The match ignores case, and only the first occurrence is highlighted.
    val start = indexOf(substring, startIndex = 0, true)
    if (start == -1) return SpannedString(this)
    val end = start + substring.length
    val spannable = SpannableString(this)
    try {
        // set foreground color span to whole input
        spannable.setSpan(
            ForegroundColorSpan(AttachSourceKind.PRIMARY.resolveColor(context)),
            0,
            this.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // set different color to part corresponds to substring
        spannable.setSpan(
            ForegroundColorSpan(AttachSourceKind.ACCENT.resolveColor(context)),
            start,
            end,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
    } catch (e: IndexOutOfBoundsException) {
        // out-of-range span bounds are ignored
    }
    return SpannedString.valueOf(spannable)
}

/**
 * Reformats an 11-digit Russian phone number starting with 7 or 8;
 * any other string is returned unchanged.
 *
 * @see CharRuleTable.RUS_PHONE_NUMBER
 * @see TextBuffer.formatWith
 * */
fun String.normalizeRussianPhone(): String {
    val filteredNumbers = filter(Char::isDigit)
    // Only digits are counted. For example, "+7 (912) 345-67-89" has 11 digits and is reformatted.
    if (filteredNumbers.length != 11) return this
    return if (filteredNumbers.startsWith("7")) {
        rusPhoneWithSeven.formatWith(filteredNumbers)
    } else if (filteredNumbers.startsWith("8")) {
        rusPhoneWithEight.formatWith(filteredNumbers)
    } else {
        this
    }

}

fun Context.showToastFromResource(
    @StringRes id: Int
) = showToast(getString(id))

fun Context.showToast(message: String?) {
    Toast.makeText(
        this,
        message ?: "Неизвестная ошибка",
        Toast.LENGTH_LONG
    ).show()
}
