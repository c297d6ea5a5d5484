// Stand-in for the decoro input-mask library (ru.tinkoff.decoro), which the registry does not
// serve. Own code: a TextWatcher that keeps a TextView's text formatted by its mask.
package ru.tinkoff.decoro.watchers

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import ru.tinkoff.decoro.MaskImpl

class MaskFormatWatcher(private val mask: MaskImpl) : TextWatcher {

    private var formatting = false

    private var textView: TextView? = null

    fun installOn(textView: TextView) {
        this.textView = textView
        textView.addTextChangedListener(this)
        textView.editableText?.let(::afterTextChanged)
    }

    fun removeFromTextView() {
        textView?.removeTextChangedListener(this)
        textView = null
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (formatting) return
        val formatted = mask.format(s)
        if (formatted != s.toString()) {
            formatting = true
            s.replace(0, s.length, formatted)
            formatting = false
        }
    }
}
