/*
 * Support code for `InteractionBlockView`. It provides paired fade-and-slide animators for showing
 * and hiding a view, binder extensions that store suspend callbacks on the view, and a measurement
 * of a view's wrap-content height. The animator functions only build `AnimatorSet` objects, and
 * callers must start them. Each binder extension assigns a view property directly, so binding
 * again replaces the earlier callback.
 */
package com.belbero.messenger.view.qualevo

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

import bindings.Binder2

/**
 * Both animators share 220 ms and the view's interpolator, so alpha 0→1 and `translationY` fromY→0
 * finish together. For example, fromY = 40f rises from 40px below the resting position while
 * fading in.
 */
fun createShowAnimator(v: View, fromY: Float) =
    AnimatorSet().apply {
        playTogether(
            ValueAnimator
                .ofFloat(0f, 1f)
                .apply {
                    duration = 220
                    interpolator = InteractionBlockView.interpolator
                    addUpdateListener { a -> v.alpha = a.animatedValue as Float }
                },
            ValueAnimator
                .ofFloat(fromY, 0f)
                .apply {
                    duration = 220
                    interpolator = InteractionBlockView.interpolator
                    addUpdateListener { a -> v.translationY = a.animatedValue as Float }
                }
        )
    }

/**
 * This mirrors the show animator: it fades 1→0 while sliding 0→toY. When it ends, the view stays
 * at alpha 0 and `translationY` toY until something resets them.
 */
fun createHideAnimator(v: View, toY: Float) =
    AnimatorSet().apply {
        playTogether(
            ValueAnimator
                .ofFloat(1f, 0f)
                .apply {
                    duration = 220
                    interpolator = InteractionBlockView.interpolator
                    addUpdateListener { a -> v.alpha = a.animatedValue as Float }
                },
            ValueAnimator
                .ofFloat(0f, toY)
                .apply {
                    duration = 220
                    interpolator = InteractionBlockView.interpolator
                    addUpdateListener { a -> v.translationY = a.animatedValue as Float }
                }
        )
    }

fun Binder2<InteractionBlockView>.bindOnJoinClick(
    onJoinClick: suspend () -> Unit
) {
    view.onJoinClick = onJoinClick
}

fun Binder2<InteractionBlockView>.bindOnMutedSwitch(
    onMutedSwitch: suspend (Boolean) -> Unit
) {
    view.onMutedSwitch = onMutedSwitch
}

fun Binder2<InteractionBlockView>.bindOnUnpinAllClick(
    onUnpinAllClick: suspend () -> Unit
) {
    view.onUnpinAllClick = onUnpinAllClick
}

// Measures the wrap-content height at the parent's width, then restores the original height
internal fun View.measureContentHeight(): Int {
    // The view must be attached to a `View` parent that has already been measured, because the
    // parent's measured width becomes the exact width.
    val parent = parent as View
    val width = View.MeasureSpec.makeMeasureSpec(parent.measuredWidth, View.MeasureSpec.EXACTLY)
    // `UNSPECIFIED` with size 0 puts no cap on the height, so the view reports its full content
    // height.
    val height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

    val pmp = layoutParams
    // The original height is saved so it can be restored. Reassigning `layoutParams` requests a
    // new layout each time.
    val pmh = pmp.height
    pmp.height = ViewGroup.LayoutParams.WRAP_CONTENT
    layoutParams = pmp

    measure(width, height)
    // The result is never negative; it is at least 0.
    val result = measuredHeight.coerceAtLeast(0)

    pmp.height = pmh
    layoutParams = pmp
    return result
}
