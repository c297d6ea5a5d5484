/*
 * Skips setText when the new text already matches the shown text, and compares plain text
 * character by character.
 */
package bindings

import android.text.Spanned
import android.widget.TextView

fun TextView.setTextIfChanged(text: CharSequence?) {
    if (text !== this.text) {
        if (text != null) {
            // Spanned text is compared with equals and other text by characters only, so a String
            // and a StringBuilder both holding "ab" count as equal.
            if (if (text is Spanned) text == this.text else !textDiffers(text, this.text)) {
                return
            }
        } else if (this.text.isEmpty()) {
            return
        }
        setText(text)
    }
}

fun textDiffers(str1: CharSequence?, str2: CharSequence?): Boolean {
    if (str1 == null || str2 == null) return true
    val length = str1.length
    // Different lengths decide without scanning characters.
    if (length != str2.length) return true
    for (i in 0 until length) {
        if (str1[i] != str2[i]) return true
    }
    return false
}
