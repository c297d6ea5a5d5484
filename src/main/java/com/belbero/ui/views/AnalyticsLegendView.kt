/*
 * Shows a vertical list of legend rows, each with a title, a description and an optional color
 * swatch. A LayoutTransition animates rows as they are added or removed. setLegend is the entry
 * point. It removes surplus rows, rewrites the kept ones in place, then appends new rows for
 * entries beyond the existing count. The update loop casts every child to LegendView, so the
 * layout must hold only those.
 */
package com.belbero.ui.views

import android.animation.LayoutTransition
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import kotlin.math.min

class AnalyticsLegendView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    class LegendEntry(
        val title: String,
        val description: String,
        @ColorInt val color: Int?,
    )

    init {
        layoutTransition = LayoutTransition()
        orientation = VERTICAL
    }

    class LegendView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : ConstraintLayout(context, attrs, defStyleAttr) {

        private val titleView: TextView
        private val descriptionView: TextView
        private val colorView: View

        init {
            // The inflated layout attaches to this view, so the ids looked up next must exist in
            // it or the non-null assertions throw.
            LayoutInflater.from(context).inflate(LayoutRes.legendItem, this, true)
            titleView = findViewById<TextView>(ViewIdRes.title)!!
            descriptionView = findViewById<TextView>(ViewIdRes.description)!!
            colorView = findViewById<View>(ViewIdRes.color)!!
            // Padding is 8dp vertically and 16dp horizontally, converted to pixels by the display
            // density and truncated.
            val vPadding = (8 * resources.displayMetrics.density).toInt()

            val hPadding = (16 * resources.displayMetrics.density).toInt()
            setPaddingRelative(hPadding, vPadding, hPadding, vPadding)
        }

        /**
         * Setting null clears the tint and hides the swatch with GONE. Reading returns the tint
         * list's default color, or null when no tint list is set.
         */
        var color: Int?
            @ColorInt get() = colorView.backgroundTintList?.defaultColor
            set(@ColorInt color) {
                colorView.backgroundTintList = color?.let { ColorStateList.valueOf(it) }
                colorView.setVisibility(if (color == null) GONE else VISIBLE)
            }

        var title: CharSequence
            get() = titleView.getText()
            set(title) {
                titleView.setText(title)
            }

        var description: CharSequence
            get() = descriptionView.getText()
            set(description) {
                descriptionView.setText(description)
            }

    }

    fun setLegend(legend: List<LegendEntry>) {
        // Reused rows are the smaller of the entry count and the child count. With 5 children and
        // 3 entries, 3 are kept and 2 are removed from the end. With 2 children and 4 entries,
        // both are kept and none are removed.
        val reusableViews = min(legend.size, childCount)
        val discardableViews = childCount - reusableViews
        if (reusableViews < childCount) {
            removeViews(reusableViews, discardableViews)
        }

        // After trimming, childCount is at most legend.size, so legend[index] is always in range
        // here.
        children.forEachIndexed { index, view ->
            val legendView = view as LegendView
            legendView.title = legend[index].title
            legendView.description = legend[index].description
            legendView.color = legend[index].color
        }

        // Entries at or past the current child count have no view yet. With 2 children and 4
        // entries, the last two get new rows at full width and wrapped height.
        val remaining = childCount
        legend.drop(remaining).forEach {
            val legendView = LegendView(context).also { view ->
                view.title = it.title
                view.description = it.description
                view.color = it.color
            }
            this@AnalyticsLegendView.addView(
                legendView, LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            )
        }
    }
}
