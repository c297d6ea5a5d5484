/*
 * Lets callers add their own views into the end icon area of a TextInputLayout. The container is
 * found by walking from the first FrameLayout child to its first LinearLayout child. Unless
 * useDefaultEndIcon is set, the end icon counts as visible exactly when that container has
 * children.
 */
package com.belbero.ui.views.input

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children
import app.phone.dpToPxInt
import com.google.android.material.textfield.TextInputLayout

@SuppressLint("RestrictedApi")
class ActionTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextInputLayout(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * False means isEndIconVisible follows the added views and not the built-in end icon.
     */
    var useDefaultEndIcon = false


    fun addEndIconView(
        view: View,
        layoutParams: LinearLayout.LayoutParams = createDefaultLayoutParams(),
        index: Int = -1
    ) {
        // An index of -1 appends the view at the end. If no end container is found the view is not
        // added, yet the end icon is still set visible.
        getEndLayout()?.addView(view, index, layoutParams)
        setEndIconVisible(true)
    }

    private fun createDefaultLayoutParams() =
        LinearLayout.LayoutParams(
            ViewGroup.MarginLayoutParams(40.dpToPxInt(), 40.dpToPxInt()).apply {
                topMargin = 4.dpToPxInt()
                marginEnd =4.dpToPxInt()
            }
        )

    // Container of the end icon views inside the layout's end frame
    private fun getEndLayout() =
        children
            .filterIsInstance<FrameLayout>()
            .firstOrNull()
            ?.children
            ?.filterIsInstance<LinearLayout>()
            ?.first()

    // Unless the default end icon is used, an end icon counts as present when action views were added
    override fun isEndIconVisible(): Boolean {
        if (useDefaultEndIcon) {
            return super.isEndIconVisible()
        }
        // A missing container counts as not visible.
        return getEndLayout()?.childCount?.let { it != 0 } ?: false
    }
}
