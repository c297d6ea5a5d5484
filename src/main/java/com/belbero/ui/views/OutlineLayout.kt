/*
 * Frames caller content in an outline with the hint sitting in a gap on its top edge, an icon at
 * the start and helper or error text below. The addView(child) and addView(child, params)
 * overrides put caller views into container, whose background is the CutoutRingDrawable. Hint,
 * icon and helper text are added with super.addView instead. Children's pressed and focused states
 * reach drawableStateChanged, which calls refreshState to pick the highlighted, error or normal
 * look, each applied through applyState. onMeasure measures the children, sizes the gap and sets
 * margins from the hint and helper heights, then measures again.
 */
package com.belbero.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.R
import app.phone.dpToPx
import app.phone.dpToPxInt
import app.ui.widgets.CutoutRingDrawable

open class OutlineLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * This drawable is container's background and so forms the visible outline. Its stroke color
     * and width come from applyState, and its gap comes from updateCutout.
     */
    protected val cutout = CutoutRingDrawable()

    protected val hintView: AppCompatTextView = AppCompatTextView(context)
    protected val helperTextView: AppCompatTextView = AppCompatTextView(context)
    protected val iconView: AppCompatImageView = AppCompatImageView(context)
    protected val container: FrameLayout = FrameLayout(context)

    /**
     * The hint starts 70 − 56 = 14 dp further in than container, where the outline begins.
     */
    protected val hintStartMargin = 70.dpToPxInt(resources)
    protected val hintOutlinePadding = 4.dpToPxInt(resources)
    protected val containerStartMargin = 56.dpToPxInt(resources)

    protected val defaultOutlineWidth = 1.2f.dpToPx(resources)
    /**
     * The highlighted and error states share this 2 dp stroke, while the normal state uses the 1.2
     * dp one.
     */
    protected val highlightedOutlineWidth = 2.dpToPxInt(resources).toFloat()

    protected val colorGray = ContextCompat.getColor(context, R.color.gray)
    protected val colorTextLight = ContextCompat.getColor(context, R.color.text_light)
    protected val colorIcon = ContextCompat.getColor(context, R.color.icon)
    protected val colorOrange = ContextCompat.getColor(context, R.color.orange)
    protected val colorRed = ContextCompat.getColor(context, R.color.red)

    protected val stateNormal = 0
    protected val stateError = 1
    protected val stateHighlighted = 2

    /**
     * The starting value of -1 matches none of the three state codes, so the first showNormalState
     * call in init is not skipped.
     */
    protected var currentState = -1

    /**
     * A non-empty error selects the error state unless the child is pressed or focused. helper is
     * the text shown below the outline in the other two states.
     */
    protected var error = ""
    protected var helper = ""

    private var isUpdatingState = false

    init {
        // This layout draws nothing itself, because container's background paints the outline.
        setWillNotDraw(true)
        // The pressed and focused states of children merge up through container into this layout's
        // drawable state, which lets drawableStateChanged react to the field.
        setAddStatesFromChildren(true)
        container.setAddStatesFromChildren(true)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OutlineLayout)

        val textAppearanceId = R.style.TextAppearance_OutlineLayout
        TextViewCompat.setTextAppearance(hintView, textAppearanceId)

        hintView.text = typedArray.getString(R.styleable.OutlineLayout_hint)
        // A missing hint reads as empty. INVISIBLE, unlike GONE, keeps the hint measured, so
        // onMeasure still offsets the outline by half its height.
        hintView.visibility = when (hintView.text.isEmpty()) {
            true -> View.INVISIBLE
            else -> View.VISIBLE
        }

        val hintParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        hintParams.gravity = Gravity.TOP or Gravity.START
        hintParams.marginStart = hintStartMargin
        hintView.layoutParams = hintParams
        super.addView(hintView)

        container.background = cutout
        val containerParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        containerParams.marginStart = containerStartMargin
        containerParams.marginEnd = 16.dpToPxInt(container.resources)
        container.layoutParams = containerParams
        // super.addView is needed here because this class's addView overrides send views into
        // container.
        super.addView(container)

        if (typedArray.hasValue(R.styleable.OutlineLayout_icon)) {
            iconView.setImageResource(typedArray.getResourceId(R.styleable.OutlineLayout_icon, 0))
        }

        val iconSize = 24.dpToPxInt(iconView.resources)
        val iconParams = FrameLayout.LayoutParams(iconSize, iconSize)
        iconParams.gravity = Gravity.START
        iconParams.marginStart = 16.dpToPxInt(iconView.resources)
        iconView.layoutParams = iconParams
        super.addView(iconView)

        TextViewCompat.setTextAppearance(helperTextView, textAppearanceId)
        val helperParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        helperParams.gravity = Gravity.BOTTOM or Gravity.START
        helperParams.marginStart = 70.dpToPxInt(helperTextView.resources)
        helperParams.marginEnd = 30.dpToPxInt(helperTextView.resources)
        helperTextView.layoutParams = helperParams
        super.addView(helperTextView)

        cutout.setCornerRadius(4f.dpToPx())

        // helper is read before showNormalState so the first state already shows the helper text.
        helper = typedArray.getString(R.styleable.OutlineLayout_helper).orEmpty()

        showNormalState()

        typedArray.recycle()
    }

    /**
     * Caller views land inside the outline rather than next to the hint and icon, and refreshState
     * reads only the first of them.
     */
    override fun addView(child: View) {
        container.addView(child)
    }

    /** Shows [message] below the outline in the error state; an empty message clears it. */
    @JvmName("showError")
    fun setError(message: String) {
        error = message
        // If container has no child yet, refreshState returns early and the message stays hidden
        // until a later state change.
        refreshState()
    }

    fun setIcon(resId: Int) {
        iconView.setImageResource(resId)
    }

    fun setHint(value: String) {
        hintView.text = value
        // The hint is shown even when value is empty. The gap width comes from the hint's measured
        // width, so it follows on the next measure pass.
        hintView.visibility = View.VISIBLE
    }

    fun setHint(res: Int) {
        hintView.setText(res)
        hintView.visibility = View.VISIBLE
    }

    /**
     * The hint and its gap are hidden when disabled or when the hint has no text. INVISIBLE keeps
     * the hint's space.
     */
    fun updateHintVisibility(enabled: Boolean) {
        hintView.visibility = when (enabled && hintView.text.isNotEmpty()) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }
        updateCutout()
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        container.addView(child, params)
    }

    // Leaves a gap in the outline behind the hint text
    private fun updateCutout() {
        // With margins of 70, 56 and 4 dp, the gap starts about 14 dp from container's start. Its
        // width is the hint's measured width plus twice the padding. A hidden hint passes false as
        // the first argument.
        cutout.setClearArea(
            hintView.visibility == View.VISIBLE,
            (hintStartMargin - containerStartMargin - hintOutlinePadding).toFloat(),
            hintView.measuredWidth.toFloat() + (hintOutlinePadding * 2),
            hintView.measuredHeight.toFloat()
        )
    }

    private fun refreshState() {
        // Only the first child of container is consulted, and with no child the current state is
        // kept.
        val nested = container.children.firstOrNull() ?: return

        // Pressed or focused takes precedence over an error, so while the field is in use it shows
        // the highlight colors with the helper text. The error look returns once focus leaves.
        when (nested.isPressed || nested.isFocused) {
            true -> showHighlightedState()
            else -> when (error.isNotEmpty()) {
                true -> showErrorState()
                else -> showNormalState()
            }
        }
    }

    override fun drawableStateChanged() {
        // Guards against re-entry while states are propagated from children
        if (isUpdatingState) return
        isUpdatingState = true

        super.drawableStateChanged()

        refreshState()

        isUpdatingState = false
    }

    /**
     * With tintIcon false the icon keeps colorIcon instead of the state color. An empty or null
     * helperText hides the helper line, which drops its share of container's bottom margin on the
     * next measure.
     */
    private fun applyState(
        color: Int,
        textColor: Int,
        outlineWidth: Float,
        helperText: String?,
        tintIcon: Boolean = true
    ) {
        hintView.setTextColor(textColor)
        helperTextView.setTextColor(textColor)
        helperTextView.text = helperText
        helperTextView.visibility = if (helperText.isNullOrEmpty()) View.GONE else View.VISIBLE

        iconView.imageTintList = when (tintIcon) {
            true -> ColorStateList.valueOf(color)
            else -> ColorStateList.valueOf(colorIcon)
        }

        cutout.strokeColor = color
        cutout.strokeWidth = outlineWidth
    }

    protected fun showHighlightedState() {
        // Each show method returns early once its state is applied, so repeated state callbacks do
        // not reset the views.
        if (currentState == stateHighlighted) return

        currentState = stateHighlighted
        applyState(colorOrange, colorOrange, highlightedOutlineWidth, helper)
    }

    protected fun showErrorState() {
        // The error look is applied again for a new message while already in error, compared
        // against the text currently shown.
        if (currentState == stateError && helperTextView.text.toString() == error) return

        currentState = stateError
        applyState(colorRed, colorRed, highlightedOutlineWidth, error)
    }

    protected fun showNormalState() {
        if (currentState == stateNormal) return

        currentState = stateNormal
        applyState(colorGray, colorTextLight, defaultOutlineWidth, helper, tintIcon = false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 1. Measure all children first so their sizes are known
        children.forEach { child ->
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
        }

        // This relies on the hint's measured size from the loop above.
        updateCutout()

        // 2. Now apply the margins

        // --- Container Margin Logic ---
        val containerParams = container.layoutParams as MarginLayoutParams
        // This leaves room below the outline for the helper line plus 4 dp, or nothing when the
        // helper is hidden.
        val helperMargin =
            if (helperTextView.visibility == View.VISIBLE) helperTextView.measuredHeight + 4.dpToPxInt(
                resources
            ) else 0
        containerParams.bottomMargin = helperMargin
        // Half the hint height makes the outline's top edge run through the middle of the hint.
        containerParams.topMargin = hintView.measuredHeight / 2

        // --- Icon Margin Logic ---
        val iconParams = iconView.layoutParams as MarginLayoutParams
        // The icon sits 12 dp below the outline's top edge.
        iconParams.topMargin = 12.dpToPxInt(resources) + (hintView.measuredHeight / 2)

        // 3. Finally, measure again with the updated margins.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
