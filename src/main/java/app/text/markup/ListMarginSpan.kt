/*
 * Gives bullet and numbered list spans a common contract: a level, a position number, an id, and a
 * copy that can change any of the three.
 */
package app.text.markup

import android.text.style.LeadingMarginSpan
import app.markup.CopyableMarkupSpan
import app.markup.MarkerSpan
import app.markup.PlainMarkerSpan

interface ListMarginSpan: LeadingMarginSpan, MarkerSpan, CopyableMarkupSpan, PlainMarkerSpan {

    val number: Int

    val level: Int

    val spanId: String

    fun copy(
        spanId: String = this.spanId,
        level: Int = this.level,
        number: Int = this.number
    ): ListMarginSpan

}
