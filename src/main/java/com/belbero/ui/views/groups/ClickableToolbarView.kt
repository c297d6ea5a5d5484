/*
 * Inflates a toolbar layout with an indicator, a title, a subtitle and an icon into this
 * ConstraintLayout, sets 12dp horizontal padding and a background, and then exposes setters that
 * switch visibility, set texts and attach click handlers. setSubtitle hides the subtitle when it
 * is null or blank and sets the title size from that result. setOnClick throttles rapid repeated
 * taps.
 */
package com.belbero.ui.views.groups

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.phone.dpToPxInt
import com.google.android.material.textview.MaterialTextView
import com.belbero.ui.views.LayoutRes
import com.belbero.ui.views.ViewDrawableIds
import com.belbero.ui.views.ViewIdRes

class ClickableToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Child views are looked up once in init with requireViewById, which throws if the inflated
     * layout lacks any of these ids.
     */
    private val indicatorView: View
    private val titleView: MaterialTextView
    private val subtitleView: MaterialTextView
    private val iconView: ImageView

    init {
        inflate(context, LayoutRes.viewClickableToolbar, this)
        indicatorView = requireViewById<View>(ViewIdRes.toolbarIndicator)
        titleView = requireViewById<MaterialTextView>(ViewIdRes.toolbarTitle)
        subtitleView = requireViewById<MaterialTextView>(ViewIdRes.toolbarSubtitle)
        iconView = requireViewById<ImageView>(ViewIdRes.toolbarIcon)
        setPaddingRelative(12.dpToPxInt(), 0, 12.dpToPxInt(), 0)

        setBackgroundResource(ViewDrawableIds.firstDrawableId)
    }

    fun setIndicatorVisible(visible: Boolean) {
        indicatorView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setIconViewVisible(visible: Boolean) {
        iconView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setSubtitle(subtitle: String?) {
        subtitleView.text = subtitle
        // A whitespace-only subtitle counts as absent, so it is hidden just like null.
        val hasSubtitle = subtitle != null && subtitle.isNotBlank()
        subtitleView.visibility = if (hasSubtitle) View.VISIBLE else View.GONE

        // With a subtitle shown the title shrinks to 16sp to share the height, and without one it
        // is 18sp.
        if (hasSubtitle) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
    }

    fun setOnClick(block: () -> Unit) {
        // Ignores clicks that arrive within the interval after the last handled one
        var lastClickTime = 0L
        // Example: a tap at 1000 ms is handled because 0 + 300 < 1000, a tap at 1200 is dropped
        // because 1300 is not below 1200, and a tap at 1301 is handled. Each setOnClick call
        // replaces the listener and starts again from a fresh lastClickTime.
        val interval = 300L
        val resetOnEveryClick = false
        setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (lastClickTime + interval < now) {
                lastClickTime = now
                block.invoke()
            }
            if (resetOnEveryClick) {
                lastClickTime = now
            }
        }
    }

    fun setOnLongClick(block: () -> Unit) {
        setOnLongClickListener {
            block.invoke()
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            true
        }
    }
}
