package com.belbero.ui.views.scroll

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView

/**
 * Any manual scroll is undone by the next layout pass.
 */
class HorizontalAutoScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr, defStyleRes) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Super runs first so children are laid out before scrolling to the end.
        super.onLayout(changed, l, t, r, b)
        // Keep the content scrolled to its right end after every layout pass
        fullScroll(View.FOCUS_RIGHT)
    }
}
