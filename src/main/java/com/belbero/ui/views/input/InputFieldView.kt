/*
 * Builds a text field made of an ActionTextInputLayout and a leading icon. The edit text is
 * created in code, configured from styled attributes and added to the layout last. The icon tint
 * follows focus and error state: it is recomputed on every drawable state change, which includes
 * the child's focus, and after setError. The public setters forward to the edit text or the
 * layout, and setEnabled passes the enabled state on to the children.
 */
package com.belbero.ui.views.input

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import app.phone.dpToPxInt
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belbero.ui.views.AttrRes
import com.belbero.ui.views.LayoutRes
import com.belbero.ui.views.LinkifyAttrs
import com.belbero.ui.views.ViewColors
import com.belbero.ui.views.ViewIdRes
import java.util.Locale

class InputFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    @JvmField
    val inputLayout: ActionTextInputLayout
    @JvmField
    val editText: TextInputEditText
    @JvmField
    val iconView: ImageView

    /**
     * Holds the color resource id last applied. Resource ids are nonzero, so the first
     * updateIconTint call always applies a tint.
     */
    private var lastIconTint = 0

    init {
        inflate(context, LayoutRes.viewInputField, this)
        inputLayout = findViewById<ActionTextInputLayout>(ViewIdRes.inputFieldLayout)!!
        // The edit text is built with the input layout's context, so it resolves its style in that
        // theme.
        editText = TextInputEditText(inputLayout.context, null, AttrRes.inputFieldEditTextStyle)
        iconView = findViewById<ImageView>(ViewIdRes.inputFieldIcon)!!
        val attributes =
            context.obtainStyledAttributes(attrs, LinkifyAttrs.InputFieldView, defStyleAttr, 0)
        // The lines attribute fixes both the minimum and the current line count. Its fallback of 1
        // is never used because the read is guarded by hasValue.
        if (attributes.hasValue(LinkifyAttrs.InputFieldView_lines)) {
            attributes.getInt(LinkifyAttrs.InputFieldView_lines, 1).run {
                editText.minLines = this
                editText.setLines(this)
            }
        }
        if (attributes.hasValue(LinkifyAttrs.InputFieldView_maxLines)) {
            editText.maxLines = attributes.getInt(LinkifyAttrs.InputFieldView_maxLines, 1)
        }
        // Without the attribute, text is aligned to the start and centered vertically.
        editText.gravity = attributes.getInt(LinkifyAttrs.InputFieldView_gravity, Gravity.START.or(Gravity.CENTER_VERTICAL))
        editText.inputType = attributes.getInt(LinkifyAttrs.InputFieldView_inputType, InputType.TYPE_CLASS_TEXT)

        // The end icon's activated state follows the edit text's focus.
        editText.setOnFocusChangeListener { _, hasFocus ->
            inputLayout.setEndIconActivated(hasFocus)
        }
        inputLayout.isHintAnimationEnabled = attributes.getBoolean(LinkifyAttrs.InputFieldView_hintAnimationEnabled, true)
        setInputHint(attributes.getString(LinkifyAttrs.InputFieldView_hint))
        inputLayout.helperText = attributes.getString(LinkifyAttrs.InputFieldView_helperText)
        if (attributes.hasValue(LinkifyAttrs.InputFieldView_helperTextAppearance)) {
            inputLayout.setHelperTextTextAppearance(attributes.getResourceId(LinkifyAttrs.InputFieldView_helperTextAppearance, 0))
        }
        setIcon(attributes.getDrawable(LinkifyAttrs.InputFieldView_icon))

        // The counter is enabled only for a positive max length, so the default of 0 leaves it
        // off.
        val maxLength = attributes.getInt(LinkifyAttrs.InputFieldView_counterMaxLength, 0)
        inputLayout.isCounterEnabled = maxLength > 0
        inputLayout.counterMaxLength = maxLength
        val endIconId = attributes.getResourceId(LinkifyAttrs.InputFieldView_endIcon, 0)
        // A custom end icon first gets the default tint, and endIconTint replaces that tint when
        // it is given.
        if (endIconId > 0) {
            inputLayout.setEndIconDrawable(endIconId)
            inputLayout.setEndIconTintList(ColorStateList.valueOf(ContextCompat.getColor(context, ViewColors.defaultTint)))
            inputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            val endIconColor = attributes.getResourceId(LinkifyAttrs.InputFieldView_endIconTint, 0)
            if (endIconColor > 0) {
                inputLayout.setEndIconTintList(AppCompatResources.getColorStateList(this.context, endIconColor))
            }
        }

        // This cast requires the inflated layout to give inputLayout margin-capable params. Both
        // margins default to 16dp.
        val params = inputLayout.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = attributes.getDimensionPixelSize(LinkifyAttrs.InputFieldView_marginStart, 16.dpToPxInt(resources))
        params.marginEnd = attributes.getDimensionPixelSize(LinkifyAttrs.InputFieldView_marginEnd, 16.dpToPxInt(resources))
        // The typed array is recycled only after the last attribute read.
        attributes.recycle()

        inputLayout.addView(editText)
        // The parent's drawable state merges its children's states, so focus on the edit text
        // triggers drawableStateChanged here.
        setAddStatesFromChildren(true)

        updateIconTint()
        fixMeizuHint()
    }

    // Meizu devices need the hint re-applied to the edit text with a transparent hint color
    private fun fixMeizuHint() {
        // Uppercasing with Locale.US keeps the match stable under locales with special case rules.
        if (Build.MANUFACTURER.uppercase(Locale.US).contains("MEIZU")) {
            editText.hint = editText.hint
            editText.setHintTextColor(Color.TRANSPARENT)
        }
    }

    private fun updateIconTint() {
        val isFocused = editText.hasFocus()
        val isError = !inputLayout.error.isNullOrEmpty()
        // An error outranks focus. A focused field with an error gets errorTint, a focused field
        // without one gets focusedTint, and an unfocused field without an error gets defaultTint.
        val tint = if (isFocused && !isError) {
            ViewColors.focusedTint
        } else if (isError) {
            ViewColors.errorTint
        } else {
            ViewColors.defaultTint
        }
        // The tint is reapplied only when the chosen color changes.
        if (tint != lastIconTint) {
            lastIconTint = tint
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(context, tint)))
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        updateIconTint()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The end icon is shown or hidden only when an end icon mode is set.
        if (inputLayout.endIconMode != TextInputLayout.END_ICON_NONE) {
            inputLayout.setEndIconVisible(enabled)
        }
        iconView.isEnabled = enabled
        editText.isEnabled = enabled
    }

    fun setError(message: CharSequence?) {
        // Error display stays enabled only while the message is non-blank.
        inputLayout.isErrorEnabled = !message.isNullOrBlank()
        // TextInputLayout turns error display back on for any non-empty text, so a blank one is
        // passed as null.
        inputLayout.error = message?.takeUnless { it.isBlank() }
        // Setting an error does not reach drawableStateChanged, so the tint is refreshed here.
        updateIconTint()
    }

    fun setHelperText(text: String) {
        inputLayout.helperText = text
    }

    fun setInputType(inputType: Int) {
        editText.inputType = inputType
    }

    /**
     * These resource overloads resolve the drawable or string and then delegate to the overloads
     * below.
     */
    fun setIcon(res: Int) = setIcon(ContextCompat.getDrawable(context, res))

    fun setInputHint(res: Int) = setInputHint(context.getString(res))

    fun setIcon(drawable: Drawable?) {
        if (drawable != null) {
            iconView.setImageDrawable(drawable)
            iconView.visibility = VISIBLE
        } else {
            // A null drawable hides the icon but keeps the old image in the view.
            iconView.visibility = GONE
        }
    }

    fun setInputHint(hint: String?) {
        inputLayout.setHint(hint)
        // The Meizu handling runs again after every hint change, since it works from the current
        // hint.
        fixMeizuHint()
    }
}
