/*
 * Shows an optional integer count in two stacked TextViews and animates each change as a vertical
 * roll. setCounterValue compares the new value with the stored counterValue. Null hides both
 * views, and the first non-null value appears without animation. A rise or a drop starts a 250 ms
 * ValueAnimator in which the old number in primaryView slides and fades out while secondaryView
 * brings the new one in from the opposite side. When the animator ends or is cancelled,
 * primaryView takes the new text and is reset to its place, and secondaryView is hidden again. A
 * new change cancels the previous animator before it starts its own.
 */
package com.belbero.ui.views

import app.R
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

class AnimatedCounterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * primaryView holds the settled value, and secondaryView is shown only while an animation
     * brings in the incoming value. createTextView adds each view as it is built, so secondaryView
     * sits above primaryView in drawing order.
     */
    private val primaryView: TextView = createTextView()
    private val secondaryView: TextView = createTextView()

    /**
     * Holds the last color set by init or setTextColor, and is read-only from outside.
     */
    var textColor: Int
        private set

    /**
     * Holds the last animator started by setCounterValue, which is cancelled before a new one
     * starts so that two animations do not move the views together.
     */
    private var runningAnimator: Animator? = null

    /**
     * Holds the raw value from the last accepted call, before the 999 cap is applied; null means
     * both views are hidden.
     */
    var counterValue: Int? = null
        private set

    init {
        // Turning clipping off lets the views draw outside this layout's bounds while they are
        // shifted by a full view height during an animation.
        clipChildren = false
        clipToOutline = false

        // This runs after both views were built in the property initializers, so the resource
        // color is applied to them here.
        textColor = context.getColor(R.color.counter_text)
        primaryView.setTextColor(textColor)
        secondaryView.setTextColor(textColor)
    }

    private fun createTextView(): TextView {
        return TextView(context).apply {
            setTextColor(textColor)
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Both views get the same appearance so the outgoing and incoming numbers match in style, and
     * the textColor field is left unchanged.
     */
    fun setTextAppearance(resourceId: Int) {
        primaryView.setTextAppearance(resourceId)
        secondaryView.setTextAppearance(resourceId)
    }

    /**
     * Both views are recolored at once, whether or not an animation has run.
     */
    fun setTextColor(color: Int) {
        textColor = color

        primaryView.setTextColor(color)
        secondaryView.setTextColor(color)
    }

    /**
     * For example, going from 5 to 8 gives counterText "8", and because 5 < 8 the upward branch
     * runs. Going from 1500 to 2000 shows "999+" both before and after, yet the raw values differ,
     * so the animation still runs.
     */
    fun setCounterValue(value: Int?) {
        val wasCounterValue = counterValue

        val counterText = when {
            value == null -> null
            // Values over 999 are capped with a trailing plus sign, so 1500 becomes "999+".
            value > 999 -> String.format("%d+", 999)
            else -> String.format("%d", value)
        }

        // The same value, including null followed by null, changes nothing and leaves any running
        // animation alone.
        if (wasCounterValue == value) {
            return
        }

        when (value) {
            // GONE on both views lets a wrap-content layout collapse, and runningAnimator is not
            // cancelled here.
            null -> {
                primaryView.text = null

                secondaryView.text = null
                secondaryView.visibility = GONE
                primaryView.visibility = GONE
            }

            else -> {
                when {
                    // The first value after null appears at once because there is no old number to
                    // roll away.
                    wasCounterValue == null -> {
                        primaryView.text = counterText
                        primaryView.visibility = VISIBLE

                        secondaryView.visibility = GONE
                    }

                    wasCounterValue < value -> {
                        // A negative offset of one view height makes the new number come down from
                        // above while the old one moves down. With a height of 40 px at progress
                        // 0.5, primary has translationY 20 and alpha 0.35, and secondary has
                        // translationY -20 and alpha 0.5. If the view has not been laid out yet,
                        // the height is 0 and only the fades remain.
                        val svgIntro = primaryView.height.toFloat() * -1f

                        // Cancelling first runs the previous animator's cancel listener, which
                        // puts that animator's target text into primaryView and resets it, so this
                        // roll starts from the last requested number.
                        runningAnimator?.cancel()

                        val animator = ValueAnimator.ofFloat(0f, 1f)

                        animator.addUpdateListener { animation ->
                            val progressValue = animation.animatedValue as Float

                            primaryView.translationY = -(svgIntro * progressValue)

                            // The outgoing number fades from 0.7 down to 0 instead of starting at
                            // full opacity.
                            primaryView.alpha = (1f * (1f - progressValue)).times(0.7f)

                            secondaryView.translationY = svgIntro - (svgIntro * progressValue)

                            secondaryView.alpha = 1f * progressValue
                        }

                        animator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                // At the start, secondaryView gets the new text and sits one view
                                // height away before it fades in.
                                secondaryView.visibility = VISIBLE
                                secondaryView.text = counterText

                                secondaryView.translationY = svgIntro
                            }

                            override fun onAnimationEnd(animation: Animator) {}

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}
                        })

                        // The cancel and end listeners leave the same final state: primaryView
                        // shows counterText in place at full opacity, and secondaryView is gone.
                        animator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {}

                            override fun onAnimationCancel(animation: Animator) {
                                primaryView.text = counterText

                                primaryView.translationY = 0f
                                primaryView.alpha = 1f

                                secondaryView.visibility = GONE
                            }

                            override fun onAnimationRepeat(animation: Animator) {}
                        })

                        animator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {
                                primaryView.text = counterText

                                primaryView.translationY = 0f
                                primaryView.alpha = 1f

                                secondaryView.visibility = GONE
                            }

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}
                        })

                        animator.duration = 250L

                        // Kept so the next change can cancel it.
                        runningAnimator = animator
                        animator.start()
                    }

                    wasCounterValue > value -> {
                        // A positive offset makes a lower value rise from below while the old one
                        // moves up. Everything else mirrors the upward branch.
                        val svgIntro = primaryView.height.toFloat()

                        runningAnimator?.cancel()

                        val animator = ValueAnimator.ofFloat(0f, 1f)

                        animator.addUpdateListener { animation ->
                            val progressValue = animation.animatedValue as Float

                            primaryView.translationY = -(svgIntro * progressValue)

                            primaryView.alpha = (1f * (1f - progressValue)).times(0.7f)

                            secondaryView.translationY = svgIntro - (svgIntro * progressValue)

                            secondaryView.alpha = 1f * progressValue
                        }

                        animator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                secondaryView.visibility = VISIBLE
                                secondaryView.text = counterText

                                secondaryView.translationY = svgIntro
                            }

                            override fun onAnimationEnd(animation: Animator) {}

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}
                        })

                        animator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {}

                            override fun onAnimationCancel(animation: Animator) {
                                primaryView.text = counterText

                                primaryView.translationY = 0f
                                primaryView.alpha = 1f

                                secondaryView.visibility = GONE
                            }

                            override fun onAnimationRepeat(animation: Animator) {}
                        })

                        animator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {
                                primaryView.text = counterText

                                primaryView.translationY = 0f
                                primaryView.alpha = 1f

                                secondaryView.visibility = GONE
                            }

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}
                        })

                        animator.duration = 250L

                        runningAnimator = animator
                        animator.start()
                    }

                    else -> {
                        return
                    }
                }
            }
        }

        // The value is stored as soon as the animation starts, not when it ends, so the next call
        // compares against it.
        this.counterValue = value
    }

    companion object
}
