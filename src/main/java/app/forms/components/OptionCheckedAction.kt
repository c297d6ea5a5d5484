/*
 * Invokable action that writes its option's value into the shared selection state;
 * OptionItemContent hands it to the radio button.
 */
package app.forms.components

import androidx.compose.runtime.MutableState
import com.belbero.model.form.blocks.options.SelectOption

internal class OptionCheckedAction(
    private val option: SelectOption,
    private val selectedValue: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        checkValue()
    }

    private fun checkValue() {
        selectedValue.setSelectedValue(option.value)
    }
}
