/*
 * A read-only outlined field built on OutlineLayout. Its constructor adds an AppCompatTextView and
 * an optional end icon as children, placed with dp margins, and it reads the icon from the
 * OutlineTextView styleable attributes. The text view takes its hint from hintView's text and uses
 * the layout's light text colour, and the icon is tinted with the layout's icon colour. Setting
 * text clears the error, passes whether the text is non-empty to updateHintVisibility, and returns
 * the field to its normal state.
 */
package com.belbero.ui.views.text

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.belbero.ui.views.OutlineLayout
import com.belbero.ui.views.ViewStyleIds
import com.belbero.ui.views.ViewStyleables
import app.phone.dpToPxInt

class OutlineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : OutlineLayout(context, attrs, defStyleAttr) {

    private val textView: AppCompatTextView
    private val endIconView: AppCompatImageView

    var text: String
        set(value) {
            textView.text = value
            setError("")
            updateHintVisibility(!value.isNullOrEmpty())
            showNormalState()
        }
        get() = textView.text.toString()

    init {
        textView = AppCompatTextView(context)
        endIconView = AppCompatImageView(context)

        // The typed array is read through the whole init block and recycled only at its end.
        val a = context.obtainStyledAttributes(attrs, ViewStyleables.OutlineTextView)

        val iconDrawableSet = a.hasValue(ViewStyleables.OutlineTextView_iconDrawable)

        TextViewCompat.setTextAppearance(textView, ViewStyleIds.firstStyleId)
        // The hint is copied once, so later changes to hintView's text do not reach the text view.
        textView.hint = hintView.text.toString()
        textView.setHintTextColor(colorTextLight)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = 14.dpToPxInt(resources)
        layoutParams.bottomMargin = 14.dpToPxInt(resources)
        layoutParams.marginStart = 14.dpToPxInt(resources)
        // Leave room for the icon at the end when one is set
        layoutParams.marginEnd = (if (iconDrawableSet) 40 else 14).dpToPxInt(resources)
        textView.layoutParams = layoutParams
        addView(textView)

        val iconSize = 24.dpToPxInt(endIconView.resources)
        val iconParams = FrameLayout.LayoutParams(
            iconSize,
            iconSize
        )
        // The icon sits at the end edge, centred vertically, above the text view because it is
        // added after it.
        iconParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        iconParams.marginEnd = 12.dpToPxInt(resources)
        endIconView.layoutParams = iconParams
        endIconView.visibility = if (iconDrawableSet) View.VISIBLE else View.GONE
        endIconView.imageTintList =
            ColorStateList.valueOf(colorIcon)
        // Without the attribute this sets a null drawable, and the icon view is already GONE in
        // that case.
        endIconView.setImageDrawable(a.getDrawable(ViewStyleables.OutlineTextView_iconDrawable))
        addView(endIconView)

        a.recycle()
    }
}
