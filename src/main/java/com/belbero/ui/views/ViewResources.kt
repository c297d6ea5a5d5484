package com.belbero.ui.views

import app.R

/** Ids of the shared views' children and item view types. */
object ViewIdRes {
    val headerItem: Int = R.id.header_item
    val inputFieldLayout: Int = R.id.input_field_layout
    val inputFieldIcon: Int = R.id.input_field_icon
    val toolbarIndicator: Int = R.id.toolbar_indicator
    val toolbarTitle: Int = R.id.toolbar_title
    val toolbarSubtitle: Int = R.id.toolbar_subtitle
    val toolbarIcon: Int = R.id.toolbar_icon
    val materialButtonItem: Int = R.id.material_button_item
    val title: Int = R.id.title
    val description: Int = R.id.description
    val color: Int = R.id.color
}

/** Theme attributes of the shared views. */
object AttrRes {
    val inputFieldEditTextStyle: Int = R.attr.inputFieldEditTextStyle
}

/** Icon tints of the input field: idle, focused and with an error. */
object ViewColors {
    val defaultTint: Int = R.color.colorIcon
    val focusedTint: Int = R.color.input_icon_focused
    val errorTint: Int = R.color.input_icon_error
}

/** The styleable attributes that InputFieldView reads from its layout. */
object LinkifyAttrs {
    val InputFieldView: IntArray = R.styleable.InputFieldView
    val InputFieldView_lines: Int = R.styleable.InputFieldView_lines
    val InputFieldView_maxLines: Int = R.styleable.InputFieldView_maxLines
    val InputFieldView_gravity: Int = R.styleable.InputFieldView_gravity
    val InputFieldView_inputType: Int = R.styleable.InputFieldView_inputType
    val InputFieldView_hintAnimationEnabled: Int = R.styleable.InputFieldView_hintAnimationEnabled
    val InputFieldView_hint: Int = R.styleable.InputFieldView_hint
    val InputFieldView_helperText: Int = R.styleable.InputFieldView_helperText
    val InputFieldView_helperTextAppearance: Int = R.styleable.InputFieldView_helperTextAppearance
    val InputFieldView_icon: Int = R.styleable.InputFieldView_icon
    val InputFieldView_counterMaxLength: Int = R.styleable.InputFieldView_counterMaxLength
    val InputFieldView_endIcon: Int = R.styleable.InputFieldView_endIcon
    val InputFieldView_endIconTint: Int = R.styleable.InputFieldView_endIconTint
    val InputFieldView_marginStart: Int = R.styleable.InputFieldView_marginStart
    val InputFieldView_marginEnd: Int = R.styleable.InputFieldView_marginEnd
    @JvmField val linkifyTextView: IntArray = R.styleable.LinkifyTextView
    @JvmField val linkifyTextViewHighlightColor: Int = R.styleable.LinkifyTextView_linkHighlightColor
}

/** Theme attributes the shared views take their default style from. */
object ViewAttrs {
    val spinnerStyle: Int = androidx.appcompat.R.attr.spinnerStyle
}

/** Attributes of the outlined text field. */
object ViewStyleables {
    val OutlineTextView: IntArray = R.styleable.OutlineTextView
    val OutlineTextView_iconDrawable: Int = R.styleable.OutlineTextView_iconDrawable
}
