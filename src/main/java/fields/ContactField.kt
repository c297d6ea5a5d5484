package fields

import android.widget.EditText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import ui.view.showKeyboard

/**
 * A contact row (phone, email) with a text input: its current text, a request to focus it, and
 * the channel that gets the text when the input loses focus.
 */
interface ContactField {
    val visibleFlow: MutableStateFlow<Boolean>
    val text: String
    val validationChannel: Channel<String>

    /**
     * While focus is requested, the input takes it and opens the keyboard; the request is then
     * consumed.
     */
    fun bindFocus(editText: EditText, visible: Boolean) {
        if (visible) {
            editText.showKeyboard()
            visibleFlow.value = false
        }
    }
}
