/*
 * Click handler usable as a (View) -> Unit that toggles one markup style on the input's edit text
 * and ignores the clicked view.
 */
package app.richtext

import android.view.View
import com.belbero.messenger.input.RichMessageInput
import com.belbero.model.message.MarkupStyle

class MarkupStyleAction(
    private val input: RichMessageInput,
    private val style: MarkupStyle,
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        input.editText.toggleStyle(style)
    }
}
