/*
 * Builds an empty-state panel that stacks an icon, a title, a description and an optional action
 * button vertically inside 24dp padding. Property initializers run before init, so the children
 * are added in field order. Init then applies styled attributes and hides the button. The setters
 * return the view for chaining. reset restores the default icon and strings and hides the action.
 * Action taps go through a listener that ignores taps within 300 ms of the last accepted one.
 */
package com.belbero.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import kotlin.jvm.internal.Ref

class EmptyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = AttachTaskResult.emptyViewStyle
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The icon starts at 56dp square. setDrawableSize replaces both sides when the icon size
     * attribute is present.
     */
    private val iconView = AppCompatImageView(context).also {
        addView(it, LayoutParams(dpToPx(56), dpToPx(56)).apply {
            gravity = Gravity.CENTER
        })
    }

    private val titleView = MaterialTextView(context).apply {
        textAlignment = TEXT_ALIGNMENT_CENTER
    }.also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
            setMargins(0, dpToPx(16), 0, 0)
        })
    }
    private val descriptionView = MaterialTextView(context).apply {
        textAlignment = TEXT_ALIGNMENT_CENTER
    }.also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPx(8)
            gravity = Gravity.CENTER
        })
    }
    private val actionButton = MaterialButton(context, null, AttachTaskResult.emptyViewButtonStyle).also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPx(16)
            gravity = Gravity.CENTER
        })
    }

    @SuppressLint("CustomViewStyleable", "ResourceType")
    private fun applyTextAppearance(textView: MaterialTextView, style: Int) {
        TextViewCompat.setTextAppearance(textView, style)
        // The line height is read from the same style separately. setLineHeight is called only
        // when the style defines it, so styles without one keep the view's existing line height.
        val attrs = context.obtainStyledAttributes(style, intArrayOf(AttachTaskResult.lineHeight))
        val hasLineHeight = attrs.hasValue(0)
        val ascent = attrs.getDimensionPixelSize(0, 0)
        attrs.recycle()
        if (hasLineHeight) textView.setLineHeight(ascent)
    }

    init {
        val padding = dpToPx(24)
        setPadding(padding, padding, padding, padding)
        orientation = VERTICAL
        // defStyleAttr defaults to emptyViewStyle, so these values can come from the theme as well
        // as the layout. Each one is applied only when present.
        context.obtainStyledAttributes(
            attrs, Styleable.emptyView, defStyleAttr, 0
        ).also { a ->
            if (a.hasValue(Styleable.emptyViewTitle)) {
                titleView.text = a.getString(Styleable.emptyViewTitle)
            }
            if (a.hasValue(Styleable.emptyViewDescription)) {
                descriptionView.text = a.getString(Styleable.emptyViewDescription)
            }
            if (a.hasValue(Styleable.emptyViewIcon)) {
                iconView.setImageResource(a.getResourceId(Styleable.emptyViewIcon, 0))
            }
            if (a.hasValue(Styleable.emptyViewTitleAppearance)) {
                applyTextAppearance(
                    titleView,
                    a.getResourceId(Styleable.emptyViewTitleAppearance, 0)
                )
            }
            if (a.hasValue(Styleable.emptyViewTitleColor)) {
                titleView.setTextColor(a.getColor(Styleable.emptyViewTitleColor, Color.BLACK))
            }
            if (a.hasValue(Styleable.emptyViewDescriptionAppearance)) {
                applyTextAppearance(
                    descriptionView,
                    a.getResourceId(Styleable.emptyViewDescriptionAppearance, 0)
                )
            }
            if (a.hasValue(Styleable.emptyViewDescriptionColor)) {
                descriptionView.setTextColor(a.getColor(Styleable.emptyViewDescriptionColor, Color.BLACK))
            }
            if (a.hasValue(Styleable.emptyViewIconTint)) {
                ImageViewCompat.setImageTintList(
                    iconView,
                    ColorStateList.valueOf(a.getColor(Styleable.emptyViewIconTint, Color.LTGRAY))
                )
            }
            if (a.hasValue(Styleable.emptyViewIconSize)) {
                setDrawableSize(a.getDimensionPixelSize(Styleable.emptyViewIconSize, dpToPx(56)))
            }
            // The button stays hidden until setActionText or setActionRes gives it text and a
            // handler.
            actionButton.visibility = GONE
            a.recycle()
        }
    }

    /**
     * Clears the text and listener as well as hiding the button, so a later visibility change
     * alone cannot show a stale action.
     */
    fun clearAction(): EmptyView {
        actionButton.text = null
        actionButton.setOnClickListener(null)
        actionButton.visibility = GONE
        return this
    }


    fun setTitleRes(@StringRes stringRes: Int): EmptyView {
        titleView.setText(stringRes)
        return this
    }

    fun setDescription(description: String): EmptyView {
        descriptionView.text = description
        return this
    }

    fun setDescriptionRes(@StringRes stringRes: Int): EmptyView {
        descriptionView.setText(stringRes)
        return this
    }

    fun setIconRes(@DrawableRes res: Int): EmptyView {
        iconView.setImageResource(res)
        return this
    }

    fun setActionText(actionText: String, action: () -> Unit): EmptyView {
        actionButton.text = actionText
        // Each call makes a fresh LongRef starting at 0, so the first tap is measured against time
        // 0. 300 is the window in milliseconds. false means dropped taps do not extend the window.
        actionButton.setOnClickListener(
            ThrottledClickListener(Ref.LongRef(), 300, false, action)
        )
        actionButton.visibility = VISIBLE
        return this
    }

    fun setActionRes(
        @StringRes actionRes: Int, action: () -> Unit
    ): EmptyView {
        return setActionText(
            actionText = context.getString(actionRes), action = action
        )
    }

    /**
     * The icon was added with layout params at construction, so params are present when init calls
     * this.
     */
    private fun setDrawableSize(maxSize: Int) {
        val layoutParams =
            iconView.layoutParams ?: throw NullPointerException(
                "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
            )
        layoutParams.width = maxSize
        layoutParams.height = maxSize

        iconView.layoutParams = layoutParams
    }

    /**
     * Truncates the result. At density 2.75, 56dp gives 154px, and 1dp gives 2px because the
     * fraction is dropped.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Restores the default icon, title and description resources and hides the action. Tint,
     * colors and icon size taken from attributes stay as they were.
     */
    fun reset() {
        setIconRes(Drawables.emptyIcon)
        setTitleRes(Strings.emptyTitle)
        setDescriptionRes(Strings.emptyDescription)
        clearAction()
    }

    /**
     * lastClickTime is a holder passed in, so listeners built with the same LongRef throttle
     * together.
     */
    class ThrottledClickListener(
        private val lastClickTime: Ref.LongRef,
        private val intervalMs: Long,
        private val updateOnEveryClick: Boolean,
        private val action: () -> Unit
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()

            // The action runs only when more than intervalMs has passed since the stored time.
            // With the last accepted tap at 1000 and a 300 ms window, a tap at 1250 is dropped and
            // one at 1301 runs.
            if ((lastClickTime.element + intervalMs) < now) {
                lastClickTime.element = now
                action.invoke()
            }

            // When set, dropped taps also restart the window, so tapping faster than the interval
            // keeps the action suppressed.
            if (updateOnEveryClick) {
                lastClickTime.element = now
            }
        }
    }
}
