package com.belbero.code.view

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.widget.doAfterTextChanged

/**
 * Entry of an emailed or two-factor code: one single-digit field per digit. Typing a digit moves on
 * to the next field; every change reports the whole code, with a space for each empty field.
 */
class CodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    enum class State { UNKNOWN, ERROR }

    private var onCode: ((String) -> Unit)? = null

    val editTexts: List<EditText>

    var state: State = State.UNKNOWN
        set(value) {
            field = value
            val color = if (value == State.ERROR) Color.RED else Color.BLACK
            editTexts.forEach { it.setTextColor(color) }
        }

    /** The typed code; an empty field or a non-digit reads as a space. */
    val code: String
        get() = editTexts.joinToString("", transform = FirstDigitExtractor)

    init {
        orientation = HORIZONTAL
        repeat(LENGTH) {
            addView(EditText(context).apply {
                filters = arrayOf(InputFilter.LengthFilter(1))
                inputType = InputType.TYPE_CLASS_NUMBER
                gravity = Gravity.CENTER
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        editTexts = children.filter(EditTextFilter).map { it as EditText }.toList()
        editTexts.forEachIndexed { index, field ->
            field.doAfterTextChanged { text ->
                if (!text.isNullOrEmpty()) editTexts.getOrNull(index + 1)?.requestFocus()
                onCode?.invoke(code)
            }
        }
    }

    fun setOnCodeListener(listener: (String) -> Unit) {
        onCode = listener
    }

    private companion object {
        const val LENGTH = 6
    }
}
