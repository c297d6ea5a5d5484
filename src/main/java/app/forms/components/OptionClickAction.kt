/*
 * Invokable action that writes its option's value into the shared selection state;
 * OptionItemContent uses it for row clicks.
 */
package app.forms.components

import androidx.compose.runtime.MutableState
import com.belbero.model.form.blocks.options.SelectOption

internal class OptionClickAction(
    private val option: SelectOption,
    private val selectedValue: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectValue()
    }

    private fun selectValue() {
        selectedValue.setSelectedValue(option.value)
    }
}
