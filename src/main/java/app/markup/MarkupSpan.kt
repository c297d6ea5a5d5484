/*
 * Contract for spans that report a markup style and can produce a copy of themselves.
 */
package app.markup

import com.belbero.model.message.MarkupStyle

interface MarkupSpan {

    val style: MarkupStyle

    fun copy(): MarkupSpan

}
